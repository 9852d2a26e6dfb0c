/*
 * Controls whether custom events may be recorded. The capture framework's install and uninstall
 * callbacks set a static flag, and the static isCustomEnable lets callers outside this class check
 * it before reporting. Because the flag starts true, events pass even before onInstall runs, and
 * an uninstall stops them for every caller until the next install.
 */
package com.tordenix.rum.capture.custom;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.util.concurrent.locks.ReentrantLock;

public class CaptureCustomEventService extends BaseCaptureService {

    private static final String TAG = "CustomEventCapture";

    /**
     * The flag is static, so every instance shares it and it can be read without an instance. It
     * starts true, so reporting stays on until onUninstall runs.
     */
    private static Boolean customEnable = true;

    public static CaptureCustomEventService newInstance(Options options, AlibabaCloudOTel instrument) {
        return new CaptureCustomEventService(options, instrument);
    }

    private final ReentrantLock lock = new ReentrantLock();

    public CaptureCustomEventService(Options options, AlibabaCloudOTel instrument) {
        super(options, instrument);
    }

    @Override
    public String captureName() {
        return "customevent";
    }

    @Override
    public String captureType() {
        return "customevent";
    }

    @Override
    public void onInstall(CaptureConfig config) {
        Logger.verbose(TAG, "start install");
        // The lock orders install against uninstall on this instance, but isCustomEnable reads the
        // flag without taking it.
        lock.lock();
        try {
            customEnable = true;
        } finally {
            lock.unlock();
        }
        Logger.verbose(TAG, "end install");
    }


    @Override
    public void onUninstall(CaptureConfig config) {
        Logger.verbose(TAG, "start uninstall");
        lock.lock();
        try {
            customEnable = false;
        } finally {
            lock.unlock();
        }
        Logger.verbose(TAG, "end uninstall");
    }

    public static Boolean isCustomEnable() {
        return customEnable;
    }
}
