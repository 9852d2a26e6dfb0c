/*
 * Turns OkHttp client builders into instrumented clients and records whether the OkHttp3 capture
 * is installed. instrument puts one OkHttpResourceInterceptor at the end of the builder's
 * application interceptors. It then wraps the client's event listener factory in
 * ResourceEventListenerFactory, which gives each call a resource ID that the interceptor later
 * reads. The static instance is set by onInstall and cleared by onUninstall, and
 * instrumentIfInstalled, the interceptor and the factory all check it before doing capture work.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.resource.ResourceUrlFilterHandler;
import com.tordenix.rum.core.capture.ICapturePipeline;

import okhttp3.EventListener;

public class OkHttp3CaptureService extends BaseCaptureService   {

    public static final String TAG = "CaptureOkHttp3Service";

    /**
     * Static and shared across classes. When it is null, the interceptor and the listener factory
     * pass calls through untouched.
     */
    public static OkHttp3CaptureService instance;

    public final OkHttp3CapturePipeline pipeline;

    public static OkHttp3CaptureService create(SdkConfig config, OtelTracer otelTracer) {
        return new OkHttp3CaptureService(config, otelTracer, new OkHttp3CapturePipeline(config, otelTracer));
    }

    public static OkHttp3CaptureService getInstance() {
        return  instance;
    }

    public OkHttp3CaptureService(SdkConfig captureConfig, OtelTracer otelTracer, ICapturePipeline<?> pipeline) {
        super(captureConfig, otelTracer, pipeline);
        // Because of this cast, only an OkHttp3CapturePipeline may be passed in; any other
        // pipeline type throws ClassCastException.
        this.pipeline  = (OkHttp3CapturePipeline) pipeline;
    }

    /**
     * Installs the resource interceptor and event listener factory on the given builder.
     */
    public static okhttp3.OkHttpClient instrument(okhttp3.OkHttpClient.Builder builder) {

        OkHttpResourceInterceptor interceptor = null;
        int index = -1;
        // Finds the first OkHttpResourceInterceptor in the application interceptor list and
        // records its position; any later duplicates are left where they are.
        for (int j = 0; j < builder.interceptors().size(); j++) {
            if (builder.interceptors().get(j) instanceof OkHttpResourceInterceptor) {
                interceptor = (OkHttpResourceInterceptor) builder.interceptors().get(j);
                index = j;
                break;
            }
        }
        int lastIndex = builder.interceptors().size() - 1;
        if(interceptor == null) {
            builder.interceptors().add(new OkHttpResourceInterceptor(null,new ResourceUrlFilterHandler(SdkConfig.AppConfigHolder.getInstance())));
            RumLogger.info(TAG, "Added OkhttpResourceInterceptor at the end of interceptor chain");
        } else if(index != lastIndex) {
            builder.interceptors().remove(index);
            builder.interceptors().add(interceptor);
            RumLogger.info(TAG, "Moved OkhttpResourceInterceptor from position " + index + " to the end");
        } else {
            RumLogger.info(TAG, "OkhttpResourceInterceptor already at the end, position: " + index);
        }

        okhttp3.OkHttpClient finalClient = builder.build();
        EventListener.Factory originalFactory = finalClient.eventListenerFactory();
        // Skipping an existing ResourceEventListenerFactory keeps the factory from wrapping itself
        // when the same client is instrumented twice.
        if(!(originalFactory instanceof ResourceEventListener.ResourceEventListenerFactory)) {
            //必须重新构建生效覆盖 eventListenerFactory 配置 否则 ResourceEventListenerFactory.getResourceId(call) == null
            okhttp3.OkHttpClient.Builder copyBuilder = finalClient.newBuilder();
            // The client's previous factory becomes the delegate, so user listeners still receive
            // the forwarded events.
            copyBuilder.eventListenerFactory(new ResourceEventListener.ResourceEventListenerFactory(true,new ResourceUrlFilterHandler(SdkConfig.AppConfigHolder.getInstance()), originalFactory));
            finalClient = copyBuilder.build();
        } else {
            RumLogger.info(TAG, "Skip default ResourceEventListener.Factory setting");
        }
        return finalClient;
    }

    /**
     * Instruments the builder only when the service is installed, otherwise builds it unchanged.
     */
    public static okhttp3.OkHttpClient instrumentIfInstalled(okhttp3.OkHttpClient.Builder builder) {
        // Before onInstall, or after onUninstall, the builder is built exactly as given.
        if(instance == null) {
            return builder.build();
        }
        return instrument(builder);
    }

    @Override
    public String captureName() {
        return "okhttp3";
    }

    @Override
    public String captureType() {
        return "network";
    }

    @Override
    public void onInstall(CaptureConfig installContext) {
        instance = this;
    }

    @Override
    public void onUninstall(CaptureConfig installContext) {
        instance = null;
    }
}
