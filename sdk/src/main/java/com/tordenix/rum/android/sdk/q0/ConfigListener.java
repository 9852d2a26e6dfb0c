package com.tordenix.rum.android.sdk.q0;

/**
 * Implementers must handle both callbacks, one for each config type.
 */
public interface ConfigListener {
    /**
     * 配置加载成功
     *
     * @param config 应用配置
     */
    void onConfigChanged(AppConfig config);

    /**
     * 捕获配置加载
     *
     * @param config 捕获配置
     */
    void onCaptureConfigChanged(CaptureConfig config);
}
