/*
 * Receives detected ANRs, logs them and keeps the latest one as a JSON string in the app's private
 * SharedPreferences. The preferences file name and the Context come from the settings inherited
 * from DataPipeline.
 */
package com.tordenix.rum.android.sdk.anr;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

public class AnrCapturePipeline extends DataPipeline<AnrInfo> {
    public static final String TAG = "CaptureANRPipeline";

    public AnrCapturePipeline(SdkConfig settings, OtelTracer exporter) {
        super(settings, exporter);
    }

    /**
     * Catches every Throwable, including one from toString or from the save, so an ANR reporting
     * failure never reaches the caller.
     */
    public void onAnrDetected(AnrInfo info) {
        try {
            RumLogger.debug(TAG, "ANR detected: " + info.toString());
            saveLocalAnr(info);
        } catch (Throwable e) {
            RumLogger.error(TAG, "ANR exception", e);
        }
    }

    /**
     * Writes to the file serviceId + "_rum" (for example "app1_rum") under the one key localAnr,
     * so each call replaces the previously stored ANR. commit() writes synchronously.
     */
    public final void saveLocalAnr(AnrInfo anrInfo){
        String prefName = settings.getServiceId() + "_rum";
        SharedPreferences preferences = this.settings.getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (preferences != null){
            String strAnr = anrInfo.toJson();
            if (strAnr != null) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("localAnr", strAnr);
                edit.commit();
            } else {
                RumLogger.error(TAG, "serialize anr info failed");
            }
        } else {
            RumLogger.error(TAG, "save local anr failed");
        }
    }
}
