package com.tordenix.rum.core.capture;

import com.tordenix.rum.core.config.IConfigable;

/**
 * @ClassName: ICAPTUREPIPELINE
 */
public interface ICapturePipeline<T> extends IConfigable{
    /**
     * add
     *
     * @param data Processing Data
     */
    void addProcessingData(T data);


    /**
     * end of process task
     *
     * @param data Processing Data
     */
    void removeProcessingData(T data);

    /**
     * is or not processing data
     *
     * @return The result
     */
    boolean isProcessingData();


    /**
     * register On Pipeline Status Changed Listener
     *
     * @param onPipelineStateChangedListener
     */
    void registerPipelineStateChanged(OnPipelineStateChangedListener onPipelineStateChangedListener);

    /**
     * unregister On Pipeline Status Changed Listener
     *
     * @param onPipelineStateChangedListener
     */
    void unregisterPipelineStateChanged(OnPipelineStateChangedListener onPipelineStateChangedListener);

    /**
     * notify
     *
     * @param pipelineState Pipeline State
     */
    void notifyPipelineStateChanged(PipelineState pipelineState);


    /**
     * Pipeline On Install
     */
    void onInstalled();


    /**
     * Capture On UnInstall
     */
    void onUninstall();

    /**
     * If the pipeline is enabled
     *
     * @return the result
     */
    boolean enabled();

    /**
     * Nested in the interface, this enum is implicitly public and static and is named
     * ICapturePipeline.PipelineState. It has only two values, so a pipeline reports just IDLE or
     * PROCESSING, with nothing matching CaptureState.STOPPED.
     */
    enum PipelineState {
        /**
         * Declaration order fixes ordinal(): IDLE is 0 and PROCESSING is 1, and reordering changes
         * any value built from it.
         */
        IDLE,
        PROCESSING
    }

    /**
     * Pipeline State Listener
     */
    interface OnPipelineStateChangedListener {
        /**
         * Pipeline State Changed
         *
         * @param state Pipeline state,See {@link PipelineState}
         */
        void onPipelineStateChanged(PipelineState state);
    }

}
