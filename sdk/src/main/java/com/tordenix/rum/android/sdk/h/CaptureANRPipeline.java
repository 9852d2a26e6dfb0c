/*
 * Receives detected ANRs and stores the latest one as JSON in app-private preferences.
 * onAnrDetected logs the record and hands it to saveAnrLocally, which reads the context and app
 * key from the inherited config, names the preferences file from the app key plus "_rum", and
 * writes the serialized record under "localAnr".
 */
package com.tordenix.rum.android.sdk.h;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.c1.Logger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.j.BasePipeline;
import com.tordenix.rum.android.sdk.p0.CaptureConfig;

public class CaptureANRPipeline extends BasePipeline<ANRInfo> {

    public static final String TAG = "CaptureANRPipeline";

    public CaptureANRPipeline(CaptureConfig inConfig, OtelTracer inOtelTracer) {
        super(inConfig, inOtelTracer);
    }

    public void onAnrDetected(ANRInfo inAnrInfo) {
        // Catches every Throwable, including the one a null record raises at toString, so a
        // failure while logging or saving never reaches the caller.
        try {
            Logger.debugFormat(TAG, "ANR detected: " + inAnrInfo.toString(), new Object[0]);
            saveAnrLocally(inAnrInfo);
        } catch (Throwable throwable) {
            Logger.errorFormat(TAG, "ANR exception", new Object[]{throwable});
        }
    }

    public final void saveAnrLocally(ANRInfo inAnrInfo) {
        Context anrContext = config.getContext();
        if (anrContext == null) {
            Logger.error(TAG, "addAnrJSONFile: Context is null");
            return;
        }
        String appKey = config.getAppKey();
        SharedPreferences sp = anrContext.getSharedPreferences(appKey + "_rum", Context.MODE_PRIVATE);

        if (sp != null) {
            String anrStr = inAnrInfo.toJson();
            if (anrStr != null) {
                SharedPreferences.Editor editor = sp.edit();
                // Each save replaces the previous record under the same key, so only the latest
                // ANR is kept.
                editor.putString("localAnr", anrStr);
                // commit writes synchronously and returns only after the write, unlike apply.
                editor.commit();
            } else {
                Logger.errorFormat(TAG, "serialize anr info failed", new Object[0]);
            }
        } else {
            Logger.errorFormat(TAG, "save local anr failed", new Object[0]);
        }
    }


}
