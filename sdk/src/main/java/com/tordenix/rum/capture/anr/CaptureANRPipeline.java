/*
 * Turns a detected ANR into one telemetry event. onANRDetected logs the report and passes it to
 * recordAnrEvent, which maps the message, name, thread dump and snapshots onto exception
 * attributes and records them through otel under the event name "ANR".
 */
package com.tordenix.rum.capture.anr;

import android.util.Log;

import com.tordenix.rum.capture.core.BaseCapturePipeline;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.util.LinkedHashMap;
import java.util.Map;

public class CaptureANRPipeline extends BaseCapturePipeline<ANRInfo> {
    private static final String TAG = "CaptureANRPipeline";

    public CaptureANRPipeline(Options options, AlibabaCloudOTel otel) {
        super(options, otel);
    }

    /**
     * Catches every Throwable and only logs it, so a failure while reporting never reaches the
     * caller, which is the watchdog thread or the SIGQUIT path.
     */
    public void onANRDetected(ANRInfo anrInfo) {
        try {
            Log.i(TAG, "ANR detected: " + anrInfo.toString());

            this.recordAnrEvent(anrInfo);
        } catch (Throwable e) {
            Log.e(TAG, "ANR exception", e);
        }
    }

    private void recordAnrEvent(ANRInfo anrInfo) {
        // A LinkedHashMap keeps the attributes in insertion order. The anonymous subclass fills
        // them in its instance initializer.
        Map<String, Object> attributes = new LinkedHashMap<String, Object>() {{
            put("alr.event", "exception");
            put("exception.category.type", "anr");
            put("exception.message", anrInfo.getMessage());
            put("exception.type", anrInfo.getName());
            put("exception.stacktrace", anrInfo.getThreadDump());
            put("exception.snapshots", anrInfo.getSnapshots());
        }};
        otel.recordEvent("ANR", attributes, true);
    }
}
