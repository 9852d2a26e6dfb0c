/*
 * Contract for a pipeline that tracks data being added and removed, reports IDLE or PROCESSING to
 * registered listeners, and reacts to install and uninstall. Through ConfigListener it also reacts
 * to configuration changes, and enabled reports whether it is active.
 */
package com.tordenix.rum.core.capture;

import com.tordenix.rum.android.sdk.q0.ConfigListener;

/**
 * Capture 数据管理流水线, 不同功能采集后的数据会放到不同的流水线中
 */
public interface ICapturePipeline<T> extends ConfigListener {

    void addProcessingData(T data);

    void removeProcessingData(T data);

    boolean isProcessingData();

    enum PipelineState {
        IDLE,
        PROCESSING
    }

    interface PipelineStateListener {
        void onPipelineStateChanged(PipelineState state);
    }

    void registerPipelineStateChanged(PipelineStateListener listener);

    void unregisterPipelineStateChanged(PipelineStateListener listener);

    void notifyPipelineStateChanged(PipelineState state);

    void onInstalled();

    /**
     * capture服务被关闭
     */
    void onUninstall();

    boolean enabled();
}
