/*
 * Provides a global hook that wraps URLConnections for capture. onInstall publishes this instance
 * in a static field and onUninstall clears it. The static wrapConnection reads that field and,
 * when it is set, hands the connection to the instance's ConnectionWrapper, whose URL filter is
 * built from the same SdkConfig.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.resource.ResourceUrlFilterHandler;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.net.URLConnection;

public class UrlConnectionCaptureService extends BaseCaptureService {
    public static final String TAG = "CaptureURLConnectionService";
    public final UrlConnectionPipeline urlConnectionPipeline;
    public final ResourceUrlFilterHandler urlHandler;
    public static UrlConnectionCaptureService instance;
    public ConnectionWrapper wrapper;
    public static UrlConnectionCaptureService create(SdkConfig rumSdkConfig, OtelTracer exporter) {
        return new UrlConnectionCaptureService(rumSdkConfig, exporter, new UrlConnectionPipeline(rumSdkConfig, exporter));
    }
    /**
     * The pipeline is cast to UrlConnectionPipeline, so any other pipeline type throws here;
     * create always passes a matching one.
     */
    public UrlConnectionCaptureService(SdkConfig rumSdkConfig, OtelTracer exporter, ICapturePipeline<?> pipeline) {
        super(rumSdkConfig, exporter, pipeline);
        urlConnectionPipeline = (UrlConnectionPipeline) pipeline;
        this.urlHandler = new ResourceUrlFilterHandler(rumSdkConfig);
        this.wrapper = new ConnectionWrapper(urlHandler);
    }

    @Override
    public String captureName() {
        return "urlconnection";
    }

    @Override
    public String captureType() {
        return "network";
    }

    @Override
    public void onInstall(CaptureConfig captureOptions) {
        UrlConnectionCaptureService.instance = this;
    }

    @Override
    public void onUninstall(CaptureConfig captureOptions) {
        UrlConnectionCaptureService.instance = null;
    }

    public static URLConnection wrapConnection(URLConnection connection) {
        // Reading the field once into a local keeps the null check and the call on the same
        // object, even if uninstall clears the field in between.
        UrlConnectionCaptureService instance = UrlConnectionCaptureService.instance;
        if (instance == null) {
            return connection;
        } else {
            return instance.wrapConnectionInstance(connection);
        }
    }

    public final URLConnection wrapConnectionInstance(URLConnection connection) {
        // Any Throwable raised while wrapping, including a cast failure for a non-HTTP connection,
        // makes this return the connection the caller passed in.
        try {
            return wrapper.wrap(connection);
        } catch (Throwable e) {
            return connection;
        }
    }
}
