/*
 * Controls whether custom logs may be recorded. It works like the custom event service but keeps
 * its own static flag, so logs and events are switched on and off independently. Install sets the
 * flag, uninstall clears it, and isCustomEnable exposes it to callers that report logs.
 */
package com.tordenix.rum.capture.custom;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.util.concurrent.locks.ReentrantLock;

public class CaptureCustomLogService extends BaseCaptureService {

    private static final String TAG = "CustomLogCapture";

    /**
     * The flag starts true, so logs pass before any install, and it is separate from the event
     * service's flag.
     */
    private static Boolean customEnable = true;

    public static CaptureCustomLogService newInstance(Options options, AlibabaCloudOTel instrument) {
        return new CaptureCustomLogService(options, instrument);
    }

    private final ReentrantLock lock = new ReentrantLock();

    public CaptureCustomLogService(Options options, AlibabaCloudOTel instrument) {
        super(options, instrument);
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
    public void onInstall(CaptureConfig config) {
        lock.lock();
        try {
            customEnable = true;
        } finally {
            lock.unlock();
        }
    }


    @Override
    public void onUninstall(CaptureConfig config) {
        lock.lock();
        try {
            customEnable = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the flag without the lock; when it returns false, setCustomLog drops the log.
     */
    public static Boolean isCustomEnable() {
        return customEnable;
    }
}
