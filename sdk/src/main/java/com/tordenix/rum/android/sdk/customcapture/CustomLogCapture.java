/*
 * Keeps the install state of the custom log capture in a static volatile flag. onInstall sets the
 * flag and onUninstall clears it, each while holding the instance lock. The static getEnabled
 * returns the flag without locking or needing an instance. Install and uninstall write no log
 * lines here, unlike the event capture.
 */
package com.tordenix.rum.android.sdk.customcapture;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

import java.util.concurrent.locks.ReentrantLock;

public class CustomLogCapture extends BaseCaptureService {
    public static final String TAG = "CustomLogCapture";
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Static, so every CustomLogCapture instance shares it; it starts false until installed.
     */
    public static volatile Boolean enabled = false;

    public CustomLogCapture(SdkConfig sdkConfig, OtelTracer otelExporter) {
        super(sdkConfig, otelExporter);
    }

    public static CustomLogCapture create(SdkConfig sdkConfig, OtelTracer otelExporter) {
        return new CustomLogCapture(sdkConfig, otelExporter);
    }

    public static Boolean getEnabled() {
        return enabled;
    }

    @Override
    public String captureName() {
        return "customlog";
    }

    @Override
    public String captureType() {
        return "customlog";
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
