package com.tordenix.rum.core.config;

/**
 * 动态配置的接口
 */
public interface IConfigable {
    /**
     * callback when config changed
     *
     * @param newConfig
     */
    void onConfigChanged(SDKConfig newConfig);

    /**
     * callback when capture config changed
     *
     * @param newConfig The new capture config
     */
    void onCaptureConfigChanged(CaptureConfig newConfig);
}
