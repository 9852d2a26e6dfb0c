/*
 * Tracks the items a capture currently has in flight and tells registered listeners when the set
 * goes from empty to non-empty (PROCESSING) and back (IDLE). A separate installed flag, set by
 * onInstalled and cleared by onUninstall, is what enabled() reports; BaseCaptureService reads it
 * to decide whether an IDLE signal should finish a deferred uninstall. Both lists are
 * copy-on-write, so notifying iterates a snapshot while listeners register or leave. Config-change
 * callbacks do nothing here.
 */
package com.tordenix.rum.android.sdk.capture2;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataPipeline<T> implements ICapturePipeline<T> {

    /**
     * Holds no duplicates: items equal by equals are added once.
     */
    public final List<T>                        processingData;
    public final List<PipelineStateListener>    stateListeners;
    public final AtomicBoolean                  installed;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public final OtelTracer eventSink;
    @SuppressWarnings({"WeakerAccess", "unused"})
    public final SdkConfig settings;

    public DataPipeline(SdkConfig settings, OtelTracer eventSink) {
        this.settings = settings;
        this.eventSink = eventSink;
        this.processingData = new CopyOnWriteArrayList<>();
        this.stateListeners = new CopyOnWriteArrayList<>();
        this.installed = new AtomicBoolean();
    }

    @Override
    public void addProcessingData(T data) {
        // A repeated item is ignored and triggers no notification.
        if (processingData.contains(data)) {
            return;
        }
        processingData.add(data);

        // 从空变成不空
        if (processingData.size() == 1) {
            notifyPipelineStateChanged(PipelineState.PROCESSING);
        }
    }

    @Override
    public void removeProcessingData(T data) {
        if (!processingData.contains(data)) {
            return;
        }
        processingData.remove(data);
        // 从不空变成空
        if (processingData.isEmpty()) {
            notifyPipelineStateChanged(PipelineState.IDLE);
        }
    }

    @Override
    public boolean isProcessingData() {
        return !processingData.isEmpty();
    }

    @Override
    public void registerPipelineStateChanged(PipelineStateListener listener) {
        // The list allows duplicates, so a listener registered twice is notified twice.
        stateListeners.add(listener);
    }

    @Override
    public void unregisterPipelineStateChanged(PipelineStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void notifyPipelineStateChanged(PipelineState pipelineState) {
        for (PipelineStateListener stateListener : stateListeners) {
            // Listeners run synchronously on the thread that added or removed the data.
            stateListener.onPipelineStateChanged(pipelineState);
        }
    }

    @Override
    public void onInstalled() {
        // Starts false from the AtomicBoolean constructor, so enabled() is false until
        // onInstalled.
        installed.set(true);
    }

    @Override
    public void onUninstall() {
        installed.set(false);
    }

    @Override
    public boolean enabled() {
        return installed.get();
    }

    @Override
    public void onConfigChanged(AppConfig appConfig) {

    }

    @Override
    public void onCaptureConfigChanged(CaptureConfig newConfig) {

    }
}
