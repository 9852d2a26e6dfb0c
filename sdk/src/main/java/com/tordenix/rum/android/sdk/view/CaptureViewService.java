/*
 * Capture service for views. It stores its CaptureConfig on install and on each config change.
 * While installed it publishes itself through the static capture field, so other code can read the
 * sampling rate.
 */
package com.tordenix.rum.android.sdk.view;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;

/**
 * view 采集服务: 安装后持有 view 的采集配置, ViewManager 按其采样率决定页面是否采样
 */
public class CaptureViewService extends BaseCaptureService {
    public static final String TAG = "CaptureViewService";

    // 已安装的 view 采集服务, 未安装时为 null (ViewManager 默认采样)
    public static CaptureViewService capture;

    public CaptureConfig captureConfig;

    public CaptureViewService(SdkConfig settings, OtelTracer eventSink) {
        super(settings, eventSink);
    }

    @Override
    public String captureName() {
        return "view";
    }

    @Override
    public String captureType() {
        return "view";
    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start install");
        // The config is assigned before the static reference is set, so the published instance
        // already carries its config.
        this.captureConfig = captureConfig;
        capture = this;
        RumLogger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start uninstall");
        // Uninstall clears only the static reference; captureConfig keeps its last value.
        capture = null;
        RumLogger.verbose(TAG, "end uninstall");
    }

    @Override
    public void onCaptureConfigChanged(CaptureConfig newConfig) {
        // The base class handles the change first, and storing the new config here keeps
        // getSamplingRate in step with updates.
        super.onCaptureConfigChanged(newConfig);
        this.captureConfig = newConfig;
    }

    /**
     * view 采样比例 (0-100)
     */
    public double getSamplingRate() {
        // Needs onInstall or a config change to have run first, because captureConfig starts null;
        // the value is returned as the config holds it.
        return captureConfig.getSampleRate();
    }
}
