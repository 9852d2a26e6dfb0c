/*
 * Base for a capture module that moves between UNINSTALLED and INSTALLED, with the real work done
 * in subclass onInstall and onUninstall hooks. It registers itself as the pipeline's state
 * listener, using a default BaseCapturePipeline when none is passed. install runs only from
 * UNINSTALLED with a present, enabled config and switches the pipeline on first. uninstall
 * switches the pipeline off and, if data is still in flight, leaves the service INSTALLED, so the
 * pipeline's later IDLE notification finishes the uninstall using the matching remote capture
 * config.
 */
package com.tordenix.rum.capture.core;

import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.capture.CaptureState;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.capture.ICaptureService;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.core.config.SDKConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.util.List;

abstract public class BaseCaptureService implements ICaptureService, ICapturePipeline.OnPipelineStateChangedListener  {
    private final static String TAG = "BaseCaptureService";
    protected final Options options;
    protected final AlibabaCloudOTel otel;

    /**
     * Stays null only if the three-argument constructor gets null, which is why install, uninstall
     * and onCaptureConfigChanged check it.
     */
    protected ICapturePipeline<?> pipeline;

    protected CaptureState captureState;

    public BaseCaptureService(Options options, AlibabaCloudOTel otel) {
        this(options, otel, new BaseCapturePipeline<>(options, otel));
    }

    public BaseCaptureService(Options options, AlibabaCloudOTel otel, ICapturePipeline<?> pipeline) {
        this.options = options;
        this.otel = otel;

        this.captureState = CaptureState.UNINSTALLED;

        this.setPipeline(pipeline);
    }

    /**
     * Returns null here; the result is logged and matched against remote capture config names when
     * a postponed uninstall completes.
     */
    public String captureName() {
        return null;
    }

    public String captureType() {
        return null;
    }

    public void install(CaptureConfig config) {
        final String capture = this.captureName ();
        Logger.verbose(TAG, "start install: " + capture);
        // Only UNINSTALLED may install, so repeated calls do nothing.
        if (this.captureState != CaptureState.UNINSTALLED) {
            return;
        }

        if (null == config) {
            return;
        }

        if (!config.isEnabled ()) {
            Logger.verbose(TAG, "disabled, stop install " + capture);
            return;
        }

        if (null != this.pipeline) {
            this.pipeline.onInstalled();
        }

        this.onInstall(config);
        this.captureState = CaptureState.INSTALLED;
        Logger.verbose(TAG, "end install: " + capture);
    }

    public void uninstall(CaptureConfig config) {
        final String capture = this.captureName ();
        Logger.verbose(TAG, "start uninstall: " + capture);
        // Only INSTALLED may uninstall; repeated calls do nothing.
        if (this.captureState != CaptureState.INSTALLED) {
            return;
        }

        if (null != this.pipeline) {
            // The pipeline is switched off before the busy check, so the IDLE that follows sees it
            // disabled and completes the uninstall; returning here keeps the state INSTALLED until
            // then.
            this.pipeline.onUninstall();
            if (this.pipeline.isProcessingData()) {
                return;
            }
        }

        this.onUninstall(config);
        this.captureState = CaptureState.UNINSTALLED;
        Logger.verbose(TAG, "end uninstall: " + capture);
    }

    public boolean isEnabled() {
        // Needs both the INSTALLED state and the global options.enabled flag.
        return this.captureState == CaptureState.INSTALLED && this.options.enabled;
    }

    public boolean isInstalled() {
        return this.captureState == CaptureState.INSTALLED;
    }

    public boolean isUninstalled() {
        return this.captureState == CaptureState.UNINSTALLED;
    }

    public void onConfigChanged(SDKConfig config) {

    }

    /**
     * A null pipeline is ignored and the current one is kept; a replaced pipeline is not
     * unregistered from this listener.
     */
    public <T> void setPipeline(ICapturePipeline<T> pipeline) {
        if (null == pipeline) {
            return;
        }
        this.pipeline = pipeline;
        pipeline.registerPipelineStateChanged(this);
    }

    public void onCaptureConfigChanged(CaptureConfig config) {
        if (null == this.pipeline) {
            return;
        }

        this.pipeline.onCaptureConfigChanged(config);
    }

    @Override
    public void onPipelineStateChanged(ICapturePipeline.PipelineState state) {
        // Only the transition to IDLE matters here.
        if (ICapturePipeline.PipelineState.IDLE != state) {
            return;
        }

        // Capture still running normally: installed, globally enabled and pipeline on, so idling
        // means nothing.
        if (this.isEnabled() && this.pipeline.enabled()) {
            return;
        }

        // 已禁用或已请求卸载
        final String captureType = this.captureType();
        final String captureName = this.captureName();
        final List<CaptureConfig> captureConfigList = this.options.remoteConfig.getCaptureConfigList();
        CaptureConfig disabledConfig = null;
        // Takes the first remote config whose name equals the type or the name ignoring case;
        // within each entry the type is checked first. A null type or name never matches, since
        // equalsIgnoreCase(null) is false.
        for (final CaptureConfig config : captureConfigList) {
            if (config.getName().equalsIgnoreCase(captureType)) {
                disabledConfig = config;
                break;
            }
            if (config.getName().equalsIgnoreCase(captureName)) {
                disabledConfig = config;
                break;
            }
        }
        // With no matching config the service keeps its current state.
        if (null == disabledConfig) {
            return;
        }

        // Calls the hook directly, skipping the state check and logging done in uninstall().
        this.onUninstall(disabledConfig);
        this.captureState = CaptureState.UNINSTALLED;
    }
}
