/*
 * Contract for a capture feature that receives a pipeline, is installed and uninstalled with a
 * CaptureConfig, and reports whether it is enabled and installed. As a ConfigListener it also
 * receives configuration changes.
 */
package com.tordenix.rum.android.sdk.spec;

import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.q0.ConfigListener;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * Capture 服务接口: CaptureManager 按配置安装/卸载的每个采集功能
 */
public interface CaptureSpec extends ConfigListener {

    String captureType();

    String captureName();

    <T> void setPipeline(ICapturePipeline<T> pipeline);

    void install(CaptureConfig captureConfig);

    /**
     * 真正的安装
     */
    void onInstall(CaptureConfig captureConfig);

    void uninstall(CaptureConfig captureConfig);

    /**
     * 真正的卸载
     */
    void onUninstall(CaptureConfig captureConfig);

    boolean isEnabled();

    boolean isInstalled();

    boolean isUninstalled();
}
