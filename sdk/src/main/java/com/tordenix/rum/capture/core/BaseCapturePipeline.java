/*
 * Tracks the items a capture currently has in flight and tells registered listeners when that set
 * goes from empty to non-empty (PROCESSING) and back to empty (IDLE). Both lists are
 * copy-on-write, so notification walks a snapshot while other threads add or remove listeners. An
 * atomic flag, set by onInstalled and cleared by onUninstall, is what enabled() reports. The
 * config-change hooks do nothing here and are left for subclasses.
 */
package com.tordenix.rum.capture.core;

import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.core.config.SDKConfig;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseCapturePipeline<T> implements ICapturePipeline<T> {
    /**
     * Items currently being processed; a duplicate add is ignored, so each item counts once toward
     * the state changes.
     */
    private final List<T> dataInProcessing;

    private final List<OnPipelineStateChangedListener> pipelineStateChangedListeners;

    /**
     * Starts false, so the pipeline reports disabled until onInstalled is called.
     */
    private final AtomicBoolean enabled;

    protected final Options options;
    protected final AlibabaCloudOTel otel;

    public BaseCapturePipeline(final Options options, final AlibabaCloudOTel otel) {
        this.options = options;
        this.otel = otel;

        this.dataInProcessing = new CopyOnWriteArrayList<>();
        this.pipelineStateChangedListeners = new CopyOnWriteArrayList<>();
        this.enabled = new AtomicBoolean();
    }

    /**
     * Only the add that makes the size exactly 1 fires PROCESSING: adding A then B notifies once,
     * on A.
     */
    public void addProcessingData(T data) {
        if (this.dataInProcessing.contains ( data )) {
            return;
        }
        this.dataInProcessing.add ( data );

        if (this.dataInProcessing.size() == 1) {
            this.notifyPipelineStateChanged(PipelineState.PROCESSING);
        }
    }

    /**
     * Unknown items are ignored; removing the last item fires IDLE, which BaseCaptureService uses
     * to finish an uninstall it had to postpone.
     */
    public void removeProcessingData(T data) {
        if (!this.dataInProcessing.contains ( data )) {
            return;
        }
        this.dataInProcessing.remove ( data );
        if (this.dataInProcessing.isEmpty()) {
            this.notifyPipelineStateChanged(PipelineState.IDLE);
        }
    }

    @Override
    public boolean isProcessingData() {
        return !this.dataInProcessing.isEmpty();
    }

    @Override
    public void registerPipelineStateChanged(OnPipelineStateChangedListener listener) {
        this.pipelineStateChangedListeners.add(listener);
    }

    public void unregisterPipelineStateChanged(OnPipelineStateChangedListener listener) {
        this.pipelineStateChangedListeners.remove(listener);
    }

    /**
     * Listeners run on the caller's thread in registration order; an exception from one propagates
     * and skips the rest.
     */
    public void notifyPipelineStateChanged(PipelineState state) {
        for (final OnPipelineStateChangedListener listener : this.pipelineStateChangedListeners) {
            listener.onPipelineStateChanged(state);
        }
    }

    @Override
    public void onInstalled() {
        this.enabled.set(true);
    }

    @Override
    public void onUninstall() {
        this.enabled.set(false);
    }

    /**
     * 是否已开启数据采集
     * @return 采集状态 true 启动，false 关闭
     */
    public boolean enabled() {
        return this.enabled.get ();
    }

    public void onConfigChanged(SDKConfig config) {

    }

    @Override
    public void onCaptureConfigChanged(CaptureConfig config) {
    }
}
