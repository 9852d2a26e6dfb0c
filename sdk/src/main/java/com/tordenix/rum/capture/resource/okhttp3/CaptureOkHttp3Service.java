/*
 * Lets an app instrument its own OkHttpClient.Builder while this capture is installed. Installing
 * stores the service in a static slot, and the static trackOkHttp3Builder uses that slot to add a
 * resource interceptor and an event-listener factory to the builder before building the client.
 * Uninstalling clears the slot, after which trackOkHttp3Builder returns null instead of a client,
 * so callers must call it only after install or handle a null result.
 */
package com.tordenix.rum.capture.resource.okhttp3;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.capture.resource.ResourceUrlFilterHandler;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class CaptureOkHttp3Service extends BaseCaptureService {

    private static final String TAG = "CaptureOkHttp3Service";
    private final CaptureOkHttp3Pipeline captureOkHttp3Pipeline;

    public static CaptureOkHttp3Service newInstance(Options options, AlibabaCloudOTel otel) {
        return new CaptureOkHttp3Service(options, otel, new CaptureOkHttp3Pipeline(options, otel));
    }

    public CaptureOkHttp3Service(Options options, AlibabaCloudOTel otel, ICapturePipeline<?> pipeline) {
        super(options, otel, pipeline);
        // The cast throws ClassCastException if any other pipeline type is passed; newInstance
        // always passes a CaptureOkHttp3Pipeline.
        captureOkHttp3Pipeline = (CaptureOkHttp3Pipeline) pipeline;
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
    public void onInstall(CaptureConfig config) {
        sInstance = this;
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        sInstance = null;
    }

    /**
     * The interceptor is added at index 0, so it runs first among application interceptors, and
     * only when none is already present, so calling this twice on one builder does not record each
     * request twice.
     */
    private OkHttpClient onOkHttp3Builder(OkHttpClient.Builder builder) {
        // Check if OkhttpResourceInterceptor has been set.
        boolean hasBeenSet = false;
        for (Interceptor interceptor : builder.interceptors()) {
            if (interceptor instanceof OkHttp3ResourceInterceptor) {
                hasBeenSet = true;
                break;
            }
        }

        if (!hasBeenSet) {
            builder.interceptors().add(0, new OkHttp3ResourceInterceptor(null, new ResourceUrlFilterHandler(options)));
        } else {
            Logger.debug(TAG, "Skip OkhttpResourceInterceptor setting");
        }

        // Check if ResourceEventListener has been set.
        OkHttpClient tempClient = builder.build();
        EventListener.Factory originFactory = tempClient.eventListenerFactory();
        if (originFactory instanceof ResourceEventListener.Factory) {
            Logger.debug(TAG, "Skip default ResourceEventListener.Factory setting");
        } else {
            builder.eventListenerFactory(new ResourceEventListener.Factory(true, new ResourceUrlFilterHandler(options), originFactory));
        }
        return builder.build();
    }

    /**
     * Written only by onInstall and onUninstall, so it is null before install and after uninstall.
     */
    private static CaptureOkHttp3Service sInstance;

    public static OkHttpClient trackOkHttp3Builder(OkHttpClient.Builder builder) {
        if (null == sInstance) {
            return null;
        }
        return sInstance.onOkHttp3Builder(builder);
    }
}
