/*
 * Keeps the install state of the custom event capture in a static volatile flag. onInstall sets
 * the flag and onUninstall clears it, each under the instance lock and between verbose start and
 * end log lines. The static getEnabled reads the flag without the lock, so callers see the most
 * recently written value.
 */
package com.tordenix.rum.android.sdk.customcapture;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

import java.util.concurrent.locks.ReentrantLock;

public class CustomEventCapture extends BaseCaptureService {
    public static final String TAG = "CustomEventCapture";
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Static, so every CustomEventCapture instance shares it; it starts false and becomes true
     * only after onInstall.
     */
    public static volatile Boolean enabled = false;

    public CustomEventCapture(SdkConfig sdkConfig, OtelTracer otelExporter) {
        super(sdkConfig, otelExporter);
    }

    public static CustomEventCapture create(SdkConfig sdkConfig, OtelTracer otelExporter) {
        return new CustomEventCapture(sdkConfig, otelExporter);
    }

    public static Boolean getEnabled() {
        return enabled;
    }

    @Override
    public String captureName() {
        // The name and the type are both 'customevent'.
        return "customevent";
    }

    @Override
    public String captureType() {
        return "customevent";
    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start install");
        lock.lock();
        try {
            enabled = true;
        } finally {
            lock.unlock();
        }
        RumLogger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start uninstall");
        lock.lock();
        try {
            enabled = false;
        } finally {
            lock.unlock();
        }
        RumLogger.verbose(TAG, "end uninstall");
    }
}
