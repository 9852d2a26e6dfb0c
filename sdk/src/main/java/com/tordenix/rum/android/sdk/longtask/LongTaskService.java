/*
 * Runs long-task capture by owning one LongtaskWatchDog thread. Install starts a fresh watchdog
 * unless a live one exists, and uninstall interrupts and drops it. The volatile field lets a call
 * on one thread see the watchdog set or cleared on another.
 */
package com.tordenix.rum.android.sdk.longtask;

import com.tordenix.rum.android.sdk.base.LogMessageBuilder;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.capture.longtask.LongtaskWatchDog;

public class LongTaskService extends BaseCaptureService {
    public static final String TAG = "CaptureLongTaskService";
    public static LongTaskService instance;

    public static LongTaskService create(SdkConfig config, OtelTracer oTelExporter) {
        return new LongTaskService(config,oTelExporter);
    }

    public volatile LongtaskWatchDog watchDog;

    public LongTaskService(SdkConfig config,OtelTracer oTelExporter){
        super(config,oTelExporter);
    }

    @Override
    public String captureName() {
        return "lagstuck";
    }

    @Override
    public String captureType() {
        return "lagstuck";
    }

    @Override
    public void onInstall(CaptureConfig config) {
        RumLogger.verbose(TAG, "start install");
        // a watchdog that is still alive is left running
        if(watchDog != null && watchDog.getState() != Thread.State.TERMINATED){
            return;
        }
        // Reached only with a terminated watchdog; onUninstall interrupts it and clears the field
        // before the replacement is built.
        if(watchDog != null){
            onUninstall(config);
        }
        watchDog = new LongtaskWatchDog(LongtaskWatchDog.DEFAULT_TIMEOUT);
        try{
            watchDog.start();
        }catch (Exception e){
            RumLogger.error(TAG,LogMessageBuilder.newStringBuilder("start longtaskWatchDog error ").append(e.getMessage()).toString());
        }

        RumLogger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        RumLogger.verbose(TAG, "start uninstall");
        if(watchDog != null){
            // interrupt only signals the thread; clearing the field right after lets the next
            // install create a new one.
            watchDog.interrupt();
            watchDog = null;
        }
        RumLogger.verbose(TAG, "end uninstall");
    }
}
