/*
 * Keeps whether the custom crash capture is installed in one static flag. onInstall sets the flag
 * and onUninstall clears it, each while holding the instance lock. The static getEnabled reads the
 * flag without the lock and without needing an instance. Because the flag is volatile, readers see
 * the latest write made by any instance.
 */
package com.tordenix.rum.android.sdk.customcapture;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

import java.util.concurrent.locks.ReentrantLock;

public class CustomCrashCapture extends BaseCaptureService {
    public static final String TAG = "CustomCrashCapture";
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Static, so every CustomCrashCapture instance shares it; it stays false until onInstall runs.
     */
    public static volatile Boolean enabled = false;

    public CustomCrashCapture(SdkConfig sdkConfig, OtelTracer otelExporter) {
        super(sdkConfig, otelExporter);
    }

    public static CustomCrashCapture create(SdkConfig sdkConfig, OtelTracer otelExporter) {
        return new CustomCrashCapture(sdkConfig, otelExporter);
    }

    public static Boolean getEnabled() {
        return enabled;
    }

    @Override
    public String captureName() {
        // The name is 'customCrash' but the type is 'crash'. The event and log captures use the
        // same string for both.
        return "customCrash";
    }

    @Override
    public String captureType() {
        return "crash";
    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        lock.lock();
        try {
            enabled = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        lock.lock();
        try {
            enabled = false;
        } finally {
            lock.unlock();
        }
    }
}
