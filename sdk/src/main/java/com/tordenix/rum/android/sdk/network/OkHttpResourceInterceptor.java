package com.tordenix.rum.android.sdk.network;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.propagation.TraceInjector;
import com.tordenix.rum.android.sdk.resource.ResourceSnapshotHelper;
import com.tordenix.rum.android.sdk.resource.ResourceManager;
import com.tordenix.rum.android.sdk.resource.ResourceFilter;
import com.tordenix.rum.android.sdk.resource.FilterResult;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.core.utils.ExceptionUtils;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Application interceptor that stores one resource record per call and may add trace propagation
 * headers. Calls pass through untouched when the okhttp3 service is missing or disabled, or when
 * the url is ignored.
 */
public class OkHttpResourceInterceptor implements Interceptor {

    public static final String TAG = "OkhttpResourceInterceptor";

    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes.
     */
    public static final int MAX_BODY_SIZE = 32 * 1024 * 1024; // constant 32M bytes
    public final ResourceFilter urlHandler;
    public final Callback callback;

    /**
     * Callbacks for observability of the network request handled by the interceptor.
     *
     */
    public abstract static class Callback {
        /**
         * One map per callback, shared by every call the interceptor handles; its entries are
         * copied into each call's params.property.
         */
        public final ConcurrentHashMap<String, Object> property = new ConcurrentHashMap<>();

        public static ConcurrentHashMap getProperty(Callback callback) {
            return callback.property;
        }

        public abstract void onRequest(final Request request, final ConcurrentHashMap<String, Object> property);
        public abstract void onResponse(final Response response, final ConcurrentHashMap<String, Object> property)
                throws IOException;
        public abstract void onException(final Exception e, final ConcurrentHashMap<String, Object> property);
    }


    /**
     * Creates a new interceptor with an optional callback and the handler that decides how urls are treated.
     */
    public OkHttpResourceInterceptor(Callback callback, ResourceFilter urlHandler) {
        this.callback = callback;
        this.urlHandler = urlHandler;
    }

    /**
     * Intercepts a request, injects trace propagation headers when required,
     * and records the resource data of the call.
     *
     * @param chain
     *            {@link Chain} of interceptors.
     * @return the {@link Response} of the call.
     * @throws IOException
     *             if a communications error occurs.
     */
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        okhttp3.Request originalRequest = chain.request();
        Response response = null;
        IOException ioException = null;

       //short circuit if service is disabled
        final String url = originalRequest.url().toString();
        final boolean ignore = urlHandler.isIgnoredUrl(url);
        final BaseCaptureService capture = OkHttp3CaptureService.getInstance();
        if(capture == null || !capture.isEnabled()) {
            RumLogger.info(TAG, "%s, service disable", url);
            return chain.proceed(originalRequest);
        }
        if(ignore) {
            RumLogger.info(TAG, "%s, ignore by ResourceUrlHandler", url);
            return chain.proceed(originalRequest);
        }
        // Retrieve the resource ID stored by the EventListener factory
        String id = ResourceEventListener.ResourceEventListenerFactory.getResourceId(chain.call());
        if (null == id) {
            RumLogger.warning(TAG, "resourceId not found for call: %s. Generating new one.", url);
            // This should not happen if the factory and listener are working correctly,
            // but as a fallback, generate a new ID.
            id = UUID.randomUUID().toString();
        }
        RumLogger.debug(TAG, "intercept id: %s", id);
        // The span and the params stored later share this resource id.
        final TraceSpan traceSpan = ResourceManager.getInstance().startSpan(id, originalRequest.url().toString());
        final FilterResult urlHandleResult = urlHandler.evaluateSampling(url);
        // if original request already has propagation tracing header, then skip
        final boolean skipPropagationHeader = urlHandler.extractTraceContext(null == originalRequest.headers() ? null : originalRequest.headers().toMultimap(), traceSpan);
        Request modifiedRequest = null;
        // Headers are injected only for sampled urls whose request carries no trace context yet;
        // otherwise the original request goes out as is.
        if(urlHandleResult.sampled && !skipPropagationHeader) {
            // The carrier copies the original request, and addHeader appends, so an existing
            // header with the same name is kept alongside the new one.
            modifiedRequest = TraceInjector.injectHeaders(originalRequest, Uri.parse(originalRequest.url().toString()), traceSpan, urlHandleResult.protocol, new TraceInjector.Carrier() {
                @Override
                public <T> T newCarrier() {
                    return (T) originalRequest.newBuilder();
                }

                @Override
                public <T> T unwrap(T t) {
                    return (T) ((Request.Builder) t).build();
                }

                @Override
                public <T> void putHeader(T t, String key, String value) {
                    ((Request.Builder) t).addHeader(key, value);
                }
            });
        } else {
            modifiedRequest = originalRequest;
        }

        // The resource id is removed in finally, so it is dropped whether proceed returns or
        // throws.
        try {
            response = chain.proceed(modifiedRequest);
        } catch (IOException e) {
            ioException = e;
            if(ignore) {
                throw ioException;
            }
        } finally {
            ResourceEventListener.ResourceEventListenerFactory.removeResourceId(chain.call());
        }

        // Params are built and stored for failed calls too. The IOException is rethrown only after
        // that, so the caller still sees the original error.
        final ResourceParams params = buildParams(modifiedRequest, response, ioException);
        ResourceManager.getInstance().setTransformContent(id, params);
        if(ioException == null) {
            return response;
        }  else {
            throw ioException;
        }
    }

    /**
     * Collects the request, response and error data of a call into {@link ResourceParams}.
     *
     * @param request
     *            the intercepted request.
     * @param response
     *            the received response. This can be null if an exception occurred.
     * @param e
     *            the received exception. This can be null if a response is received successfully.
     * @return the collected resource parameters.
     * @throws IOException
     *             if a body could not be read.
     */
    public final ResourceParams buildParams(final Request request, final Response response, final IOException e)
            throws IOException {
        // Header and body filtering run only when an SdkConfig with an OkHttp3 snapshot provider
        // exists; otherwise both bodies stay null.
        final String requestUrl = request.url().toString();

        final ResourceParams params = new ResourceParams();
        params.url = requestUrl;
        params.resourceMethod = request.method();
        params.requestHeaderMap = request.headers().toMultimap();
        final SdkConfig captureConfig = SdkConfig.AppConfigHolder.getInstance();
        final boolean needFilter = captureConfig != null;
        final ResourceSnapshotHelper contentFilter = needFilter && captureConfig.getOkHttp3SnapshotProvider() != null ? new ResourceSnapshotHelper<>(captureConfig.getOkHttp3SnapshotProvider()) : null;

        if(needFilter && contentFilter != null) {
            params.filteredRequestHeaders = contentFilter.filterRequestHeaders(params.requestHeaderMap);
        }

        if (needFilter && contentFilter != null) {
            params.requestBody = contentFilter.filterRequestBody(request);
        } else {
            params.requestBody = null;
        }

        // A null e means proceed returned, so response is used without a null check.
        if (null == e) {
            // parse response information
            params.responseHeaderMap = response.headers().toMultimap();
            params.responseContentType = response.header("Content-Type");
            params.responseConnection = response.header("Connection");
            // A missing or empty Content-Length counts as 0. A non-numeric value throws
            // NumberFormatException out of buildParams.
            params.responseContentLength =
                    Long.parseLong(TextUtils.isEmpty(response.header("Content-Length")) ? "0" : response.header("Content-Length"));
            params.resourceStatus = response.code();
            if (needFilter && contentFilter != null) {
                params.filteredResponseHeaders = contentFilter.filterResponseHeaders(params.responseHeaderMap);
            }
            if (needFilter && contentFilter != null) {
                params.responseBody = contentFilter.filterResponseBody(response);
            } else {
                params.responseBody = null;
            }
        } else {
            // With a callback, the error goes only to onException, and the stack and message
            // fields stay unset.
            if(callback != null) {
                callback.onException(e, Callback.getProperty(callback));
            } else {
                params.requestErrorStack = ExceptionUtils.getStackTraceString(e);
                params.requestErrorMsg = ExceptionUtils.getNetworkExceptionDesc(e);
            }
        }
        // A new map is created only when params.property is null. Callback entries overwrite any
        // existing keys with the same name.
        if(callback != null) {
            if(params.property == null) params.property = new HashMap<>();
            if(Callback.getProperty(callback) != null) {
                params.property.putAll(Callback.getProperty(callback));
            }
        }

        return params;
    }
}
