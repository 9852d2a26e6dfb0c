/*
 * Routes OkHttp 2 calls through a resource interceptor while this capture service is installed.
 * onInstall publishes the instance in a static field and onUninstall clears it. When that field is
 * set, newCall makes sure the client's interceptor list holds an OkHttp2ResourceInterceptor before
 * creating the call. The interceptor reads the same field on every request to decide whether to
 * record.
 */
package com.tordenix.rum.android.sdk.z;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.resource.ResourceUrlFilterHandler;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

public class OkHttp2CaptureService extends BaseCaptureService {
    public static final String TAG = "CaptureOkHttp2Service";
    /**
     * Set by onInstall and cleared by onUninstall; while it is null, newCall returns plain
     * uninstrumented calls.
     */
    public static OkHttp2CaptureService instance;
    public final OkHttp2Pipeline okHttp2Pipeline;

    public static OkHttp2CaptureService create(SdkConfig settings, OtelTracer otelTracer) {
        return new OkHttp2CaptureService(settings, otelTracer, new OkHttp2Pipeline(settings, otelTracer));
    }

    public static OkHttp2CaptureService getInstance() {
        return instance;
    }

    public OkHttp2CaptureService(SdkConfig settings, OtelTracer otelTracer, ICapturePipeline<?> pipeline) {
        super(settings, otelTracer, pipeline);
        // The pipeline must be an OkHttp2Pipeline, as create supplies; any other type throws
        // ClassCastException here.
        okHttp2Pipeline = (OkHttp2Pipeline) pipeline;
    }

    public static Call newCall(OkHttpClient client, Request request) {
        if (instance == null) {
            return client.newCall(request);
        }
        return instrumentedCall(client, request);
    }

    /**
     * Synchronized on the class so two threads sharing a client cannot both miss the check and add
     * two interceptors. The interceptor goes into the client's own list and stays there after
     * uninstall, where it then just forwards requests.
     */
    public static synchronized Call instrumentedCall(OkHttpClient client, Request request) {
        boolean hasInstrumentation = false;

        for (Interceptor interceptor : client.interceptors()) {
            if (interceptor instanceof OkHttp2ResourceInterceptor) {
                hasInstrumentation = true;
                break;
            }
        }

        if (!hasInstrumentation) {
            // Index 0 puts it ahead of any interceptors the app already added.
            client.interceptors().add(0, new OkHttp2ResourceInterceptor(
                    new ResourceUrlFilterHandler(SdkConfig.AppConfigHolder.getInstance())));
        } else {
            RumLogger.info(TAG, "Skip OkHttp2ResourceInterceptor setting");
        }

        return client.newCall(request);
    }

    @Override
    public String captureName() {
        return "okhttp2";
    }

    @Override
    public String captureType() {
        return "network";
    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        instance = this;
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        instance = null;
    }
}
