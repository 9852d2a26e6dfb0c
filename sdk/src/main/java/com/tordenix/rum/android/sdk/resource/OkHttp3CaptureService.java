/*
 * Registers OkHttp3 network capture as a capture service and wires RUM instrumentation into OkHttp
 * clients. create builds the service around a new OkHttp3CapturePipeline. onInstall publishes the
 * service in the static instance field and onUninstall clears it; ResourceInterceptor reads that
 * field on every request to decide whether to record. instrument is a static entry point that
 * works whether or not the service is installed. It puts a ResourceInterceptor at the front of the
 * interceptor list and wraps the client's event listener factory in a
 * ResourceEventListener.Factory, skipping either step when it is already present, so repeated
 * calls don't stack duplicates.
 */
package com.tordenix.rum.android.sdk.resource;

import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.context.RumContext;
import com.tordenix.rum.android.sdk.filter.DefaultResourceUrlFilter;
import com.tordenix.rum.android.sdk.logging.RumLogger;
import com.tordenix.rum.android.sdk.manager.CaptureManager;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.core.capture.ICapturePipeline;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class OkHttp3CaptureService extends CaptureService {

    public static final String SERVICE_NAME = "CaptureOkHttp3Service";


    /**
     * This field is null before install and after uninstall; while it is null, the interceptor
     * passes every request through without creating a record.
     */
    public static OkHttp3CaptureService instance;

    public static OkHttp3CaptureService create(RumContext rumContext, OtelManager otelManager){
        OkHttp3CapturePipeline okHttp3CapturePipeline = new OkHttp3CapturePipeline(rumContext, otelManager);
        return new OkHttp3CaptureService(rumContext, otelManager, okHttp3CapturePipeline);
    }

    public static OkHttp3CaptureService getInstance(){
        return instance;
    }

    public final OkHttp3CapturePipeline pipeline;

    public OkHttp3CaptureService(RumContext rumContext, OtelManager otelManager, ICapturePipeline<?> pipeline) {
        super(rumContext, otelManager, pipeline);
        // The cast throws ClassCastException for any pipeline that is not an
        // OkHttp3CapturePipeline. create always supplies one.
        this.pipeline = (OkHttp3CapturePipeline) pipeline;
    }

    public static OkHttpClient instrument(OkHttpClient.Builder builder){
        // 存在ResourceInterceptor则不设置
        boolean interceptorExist = false;
        for(Interceptor interceptor : builder.interceptors()){
            if (interceptor instanceof ResourceInterceptor) {
                interceptorExist = true;
                break;
            }
        }
        if(!interceptorExist){
            // Index 0 makes this the first interceptor in the builder's list. Its callback is
            // null, so failure details are written into the params directly and no callback
            // attributes are added.
            builder.interceptors().add(0, new ResourceInterceptor(
                    null,
                    new DefaultResourceUrlFilter(RumContext.getInstance())));
        } else {
            RumLogger.debug(SERVICE_NAME, "Skip OkhttpResourceInterceptor setting");
        }

        // The client is built first so its current event listener factory can be read. If wrapping
        // is needed, newBuilder carries over the configuration, including the interceptor added
        // above, and the old factory is passed as the wrapper's third argument.
        OkHttpClient okHttpClient = builder.build();

        // 存在ResourceEventListener.Factory则不设置
        if (!(okHttpClient.eventListenerFactory() instanceof ResourceEventListener.Factory)) {
            OkHttpClient.Builder eventListenerBuilder = okHttpClient.newBuilder();
            eventListenerBuilder.eventListenerFactory(
                    new ResourceEventListener.Factory(
                            true,
                            new DefaultResourceUrlFilter(RumContext.getInstance()),
                            okHttpClient.eventListenerFactory())); // 默认eventListener
            okHttpClient = eventListenerBuilder.build();
        } else {
            RumLogger.debug(SERVICE_NAME, "Skip default ResourceEventListener.Factory setting");
        }
        return okHttpClient;
    }

    public static OkHttpClient instrumentClient(OkHttpClient.Builder builder){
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
    public void onInstall(CaptureManager captureManager) {
        instance = this;
    }

    @Override
    public void onUninstall(CaptureManager captureManager) {
        instance = null;
    }
}
