package com.tordenix.rum.core.capture;

import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.core.config.IConfigable;

/**
 * @ClassName: ICAPTURESERVICE A base interface used to manipulate the capture domain
 */
public interface ICaptureService extends IConfigable {

    /**
     * The type of Capture
     */
    String captureType();

    /**
     * The name of Capture
     */
    String captureName();

    /**
     * If the capture has a pipeline, setPipeline will be called
     *
     * @param pipeline see {@link ICapturePipeline}
     * @param <T>
     */
    <T> void setPipeline(ICapturePipeline<T> pipeline);

    /**
     * install
     * @param captureConfig capture config , see {@link CaptureConfig}
     */
    void install(CaptureConfig captureConfig);

    /**
     * capture real install
     *
     * @param captureConfig
     */
    void onInstall(CaptureConfig captureConfig);

    /**
     * un install capture
     * @param captureConfig
     */
    void uninstall(CaptureConfig captureConfig);

    /**
     * capture real uninstall
     * @param captureConfig
     */
    void onUninstall(CaptureConfig captureConfig);

    /**
     * If the capture is enabled
     *
     * @return If the capture is enabled, it will return true
     */
    boolean isEnabled();

    /**
     * If the capture is installed
     *
     * @return If the capture is installed, it will return true
     */
    boolean isInstalled();

    /**
     * If the capture is uninstalled
     *
     * @return If the capture is uninstalled, it will return true
     */
    boolean isUninstalled();


}
