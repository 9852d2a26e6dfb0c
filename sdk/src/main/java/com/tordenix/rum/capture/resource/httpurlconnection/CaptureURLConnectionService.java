/*
 * Offers a static hook that routes each URLConnection through HttpURLConnectionInterface, but only
 * while this service is installed. Installing stores the service in a static field and
 * uninstalling clears it, so outside that window trackURLConnection hands connections back
 * untouched. newInstance pairs the service with a CaptureURLConnectionPipeline built from the same
 * options and telemetry object.
 */
package com.tordenix.rum.capture.resource.httpurlconnection;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.capture.resource.ResourceUrlFilterHandler;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class CaptureURLConnectionService extends BaseCaptureService {
    private static final String TAG = "CaptureURLConnectionService";

    private static CaptureURLConnectionService sInstance;

    public static CaptureURLConnectionService newInstance(Options options, AlibabaCloudOTel otel) {
        return new CaptureURLConnectionService(options, otel, new CaptureURLConnectionPipeline(options, otel));
    }

    private final CaptureURLConnectionPipeline captureURLConnectionPipeline;

    public CaptureURLConnectionService(Options options, AlibabaCloudOTel otel, ICapturePipeline<?> pipeline) {
        super(options, otel, pipeline);
        // The cast assumes the pipeline is a CaptureURLConnectionPipeline, as newInstance
        // supplies; any other ICapturePipeline makes construction throw ClassCastException.
        this.captureURLConnectionPipeline = (CaptureURLConnectionPipeline) pipeline;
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
    public void onInstall(CaptureConfig captureConfig) {
        sInstance = this;
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        sInstance = null;
    }

    /**
     * A new filter handler and interceptor are built from the current options on every call. Any
     * Throwable from interception is caught, including an IOException rethrown when the
     * replacement connection fails to connect, and the caller's original connection is returned
     * instead.
     */
    private HttpURLConnection onURLConnection(URLConnection connection) {
        ResourceUrlFilterHandler handler = new ResourceUrlFilterHandler(options);
        HttpURLConnectionInterface connectionInterface = new HttpURLConnectionInterface(handler);
        try {
            return connectionInterface.intercept((HttpURLConnection) connection);
        } catch (Throwable e) {
            return (HttpURLConnection) connection;
        }
    }

    public static HttpURLConnection trackURLConnection(URLConnection connection) {
        // The static instance is read once here; with no installed service the connection is only
        // cast and returned as is.
        if (null == sInstance) {
            return (HttpURLConnection) connection;
        }
        return sInstance.onURLConnection(connection);
    }
}
