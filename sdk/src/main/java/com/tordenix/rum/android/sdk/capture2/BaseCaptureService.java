/*
 * Keeps one capture feature's lifecycle between UNINSTALLED and INSTALLED and coordinates it with
 * a pipeline that tracks data still being processed. install runs only from UNINSTALLED with an
 * enabled CaptureConfig; it marks the service installed, tells the pipeline, then calls the
 * onInstall hook. uninstall first tells the pipeline to stop. If the pipeline still holds data, it
 * returns with the state left INSTALLED. The service is registered as the pipeline's state
 * listener, so when the pipeline later reports IDLE, onPipelineStateChanged looks up the matching
 * config in settings and finishes the uninstall there.
 */
package com.tordenix.rum.android.sdk.capture2;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.spec.CaptureSpec;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.core.capture.CaptureState;
import com.tordenix.rum.core.capture.ICapturePipeline;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class BaseCaptureService implements CaptureSpec, ICapturePipeline.PipelineStateListener {
    public static final String TAG = "BaseCaptureService";
    // Replaced only through setPipeline, which ignores null, so once set it keeps the last
    // non-null pipeline given.
    public ICapturePipeline<?>                        pipeline;
    public final SdkConfig                            settings;
    public final OtelTracer                         eventSink;
    // Only UNINSTALLED and INSTALLED are ever assigned in this class.
    public          CaptureState                      state;

    public BaseCaptureService(SdkConfig settings, OtelTracer eventSink) {
        // The default pipeline shares this service's settings and event sink.
        this(settings, eventSink, new DataPipeline<>(settings, eventSink));
    }

    public BaseCaptureService(SdkConfig settings, OtelTracer eventSink, ICapturePipeline<?> defaultPipeline) {
        this.settings = settings;
        this.eventSink = eventSink;
        this.state = CaptureState.UNINSTALLED;
        // Goes through setPipeline so the service is registered as a listener; a null pipeline
        // leaves the field null, which every later use checks for.
        setPipeline(defaultPipeline);
    }

    @Override
    public String captureName() {
        // Default name is null; it then appears as "null" in the log lines and never matches a
        // config name, since equalsIgnoreCase(null) returns false.
        return null;
    }

    @Override
    public void install(CaptureConfig captureConfig) {
        final String name = captureName();
        RumLogger.verbose(BaseCaptureService.TAG, "start install: " + name);
        // 仅当前状态为未安装的时候可以安装
        if ( state != CaptureState.UNINSTALLED) {
            return;
        }

        // A null or disabled config leaves the state UNINSTALLED, so a later call with an enabled
        // config can still install.
        if (captureConfig == null) {
            return;
        }

        // 判断新的配置上该功能是否有效，只有有效的时候才需要安装
        if (!captureConfig.getEnabled()) {
            RumLogger.verbose(BaseCaptureService.TAG, "disabled, stop install " + name);
            return;
        }
        // State is set before the pipeline and hook run, so isEnabled already reports true inside
        // onInstall when settings are enabled.
        state = CaptureState.INSTALLED;

        if (null != pipeline) {
            pipeline.onInstalled();
        }
        onInstall(captureConfig);
        RumLogger.verbose(BaseCaptureService.TAG, "end install: " + name);
    }


    @Override
    public void uninstall(CaptureConfig captureConfig) {
        final String name = captureName();
        RumLogger.verbose(BaseCaptureService.TAG, "start uninstall: " + name);
        // 只有当功能之前是安装状态的时候才可以卸载
        if (state != CaptureState.INSTALLED) {
            return;
        }

        if (null != pipeline) {
            // With a DataPipeline this clears its installed flag, which makes pipeline.enabled()
            // false so the later IDLE callback goes on to finish the uninstall.
            pipeline.onUninstall();
            //还有数据未处理，无法卸载，等待pipeline状态流转至IDLE时再处理
            if (pipeline.isProcessingData()) {
                // Deferred: state stays INSTALLED and onUninstall runs from onPipelineStateChanged
                // once the last item is removed.
                return;
            }
        }

        onUninstall(captureConfig);
        state = CaptureState.UNINSTALLED;
        RumLogger.verbose(BaseCaptureService.TAG, "end uninstall: " + name);
    }

    @Override
    public boolean isEnabled() {
        // Needs both this capture installed and the SDK-wide switch on.
        return state == CaptureState.INSTALLED && settings.isEnabled();
    }

    @Override
    public String captureType() {
        return null;
    }


    @Override
    public boolean isInstalled() {
        return state == CaptureState.INSTALLED;
    }

    @Override
    public boolean isUninstalled() {
        return state == CaptureState.UNINSTALLED;
    }

    @Override
    public void onPipelineStateChanged(ICapturePipeline.PipelineState newState) {
        // PROCESSING notifications are ignored; only the move to empty can finish an uninstall.
        if (ICapturePipeline.PipelineState.IDLE != newState) {
            return;
        }

        // 当服务是可用状态且未请求卸载时，不需要处理pipeline数据
        if (isEnabled() && pipeline.enabled()) {
            return;
        }

        // 从当前配置信息中取出对应的配置信息
        final String captureType = captureType();
        final String captureName = captureName();

        CaptureConfig capture = null;
        // The first config whose name matches the type or the name, ignoring case, wins; "crash"
        // matches a config named "CRASH".
        for (CaptureConfig config: settings.getAppConfig().getCaptures()) {
            if (config.getName().equalsIgnoreCase(captureType) || config.getName().equalsIgnoreCase(captureName)) {
                capture = config;
                break;
            }
        }
        if (null == capture) {
            // With no matching config the hook is not run and the state stays as it was.
            return;
        }

        // 执行卸载操作
        onUninstall(capture);
        state = CaptureState.UNINSTALLED;
    }

    @Override
    public <T> void setPipeline(ICapturePipeline<T> pipeline) {
        if (null == pipeline) {
            // A null argument keeps the current pipeline and its listener registration unchanged.
            return;
        }
        this.pipeline = pipeline;
        this.pipeline.registerPipelineStateChanged(this);
    }

    @Override
    public void onConfigChanged(AppConfig newConfig) {

    }

    @Override
    public void onCaptureConfigChanged(CaptureConfig newConfig) {
        if (null == pipeline) {
            return;
        }

        // Only forwarded; the service's own state is not changed by a config update.
        pipeline.onCaptureConfigChanged(newConfig);
    }
}
