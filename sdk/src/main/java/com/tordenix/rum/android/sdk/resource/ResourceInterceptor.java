/*
 * Records each OkHttp request as a RUM resource. For a request that passes the service and
 * URL-filter checks, it takes the resource id that ResourceEventListener.Factory attached to the
 * call and creates a ResourceRecord under that id. It may inject headers chosen by the filter
 * result, then proceeds down the chain. Finally it stores the collected ResourceParams in
 * ResourceManager under the same id, so the listener and the interceptor share one key. An
 * optional callback receives request exceptions and contributes its attributes to the params'
 * property map.
 */
package com.tordenix.rum.android.sdk.resource;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.filter.ResourceUrlFilter;
import com.tordenix.rum.android.sdk.filter.ResourceUrlResult;
import com.tordenix.rum.android.sdk.header.RequestHeaderInjector;
import com.tordenix.rum.android.sdk.logging.RumLogger;
import com.tordenix.rum.android.sdk.record.ResourceRecord;
import com.tordenix.rum.android.sdk.utils.ExceptionUtils;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class ResourceInterceptor implements Interceptor {

    public static final String TAG = "OkhttpResourceInterceptor";
    public static final int MAX_BODY_BYTES = 32 * 1024 * 1024;

    /**
     * May be null, as OkHttp3CaptureService.instrument passes it. When it is null, the error stack
     * and message go straight into the params instead of to onException.
     */
    public final ResourceInterceptorCallback callback;
    public final ResourceUrlFilter urlFilter;

    public ResourceInterceptor(ResourceInterceptorCallback callback, ResourceUrlFilter urlFilter) {
        this.callback = callback;
        this.urlFilter = urlFilter;
    }

    public abstract static class ResourceInterceptorCallback {

        /**
         * One map serves every request handled with this callback. Its entries remain until
         * removed, so each later request copies them into its property map too.
         */
        public final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();

        public abstract void onRequest(Request request, ConcurrentHashMap<String, Object> attributes);

        public abstract void onResponse(Response response, ConcurrentHashMap<String, Object> attributes) throws IOException;

        public abstract void onException(Exception exception, ConcurrentHashMap<String, Object> attributes);
    }

    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();

        CaptureService cs;
        boolean ignored = urlFilter.isIgnored(url);

        // Recording needs an installed service with isEnabled true. Otherwise, or when the URL is
        // ignored, the request proceeds unchanged, with no record and no header injection.
        if ((cs = OkHttp3CaptureService.getInstance()) != null && cs.isEnabled()) {
            if (ignored) {
                RumLogger.debug(TAG, "%s, ignore by ResourceUrlHandler", url);
                return chain.proceed(request);
            }
        } else {
            RumLogger.debug(TAG, "%s, service disable", url);
            return chain.proceed(request);
        }

        // 优先拿 call 传递下来的 resourceId
        String id = ResourceEventListener.Factory.getResourceId(chain.call());
        if (id == null) {
            //如果没拿到，理论上不应该发生，说明 EventListener 没初始化成功，但我们还是得 fallback 生成一个
            RumLogger.warning(TAG, "resourceId not found for call: %s. Generating new one.", url);
            id = UUID.randomUUID().toString();
        }
        RumLogger.verbose(TAG, "intercept id: %s", id);

        // The record is created before header injection because RequestHeaderInjector receives it
        // when building the headers.
        ResourceRecord record = ResourceManager.getInstance().createRecord(id, request.url().toString());

        // add resource request headers
        ResourceUrlResult urlResult = urlFilter.evaluate(url);
        // When injection applies, the rewritten request replaces the local one, so the rest of the
        // chain and the recorded request headers both include the injected values.
        if (urlResult.injectHeaders) {
            request = RequestHeaderInjector.inject(request, Uri.parse(request.url().toString()), record, urlResult.headers, new RequestHeaderInjector.HeaderInjector() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T createBuilder() {
                    // This starts from chain.request(), the request as it arrived, not from the
                    // local variable. The unchecked casts tie this adapter to
                    // okhttp3.Request.Builder.
                    return (T) chain.request().newBuilder();
                }

                @SuppressWarnings("unchecked")
                @Override
                public <T> T build(T builder) {
                    return (T) ((Request.Builder) builder).build();
                }

                @Override
                public <T> void addHeader(T builder, String key, String value) {
                    ((Request.Builder) builder).addHeader(key, value);
                }
            });
        }

        Response response = null;
        IOException captureException = null;

        // The IOException is held rather than thrown right away so that params are stored for
        // failed calls too; it is rethrown at the end. Only IOException is caught, so a
        // RuntimeException from the chain skips storing params.
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            captureException = e;
            if (ignored) {
                throw e;
            }
        } finally {
            // This runs whether or not proceed throws, so the call's id entry is removed once the
            // request has finished either way.
            ResourceEventListener.Factory.removeResourceId(chain.call());
        }

        // On failure, response is null; buildResourceParams handles that through its e != null
        // branch and never touches the response.
        ResourceParams resourceParams = buildResourceParams(request, response, captureException);
        ResourceManager.getInstance().setResourceParams(id, resourceParams);

        if (captureException == null) {
            return response;
        } else {
            throw captureException;
        }
    }

    /**
     * Request fields are always filled. Response fields are filled only when e is null, so a
     * caller passing a null e must also pass a non-null response.
     */
    public final ResourceParams buildResourceParams(Request request, Response response, IOException e) throws IOException {
        String url = request.url().toString();

        ResourceParams resourceParams = new ResourceParams();
        resourceParams.url = url;
        resourceParams.requestHeader = request.headers().toString();
        resourceParams.resourceMethod = request.method();
        resourceParams.requestHeaderMap = request.headers().toMultimap();

        if (e == null) {
            resourceParams.responseHeader = response.headers().toString();
            resourceParams.responseHeaderMap = response.headers().toMultimap();
            resourceParams.responseContentType = response.header("Content-Type");
            resourceParams.responseConnection = response.header("Connection");
            resourceParams.responseContentEncoding = response.header("Content-Encoding");
            String contentLength = response.header("Content-Length");
            // A missing or empty Content-Length is recorded as 0, so a chunked response without
            // the header gives responseContentLength 0. A non-numeric value makes parseLong throw
            // NumberFormatException out of intercept after the response has already arrived.
            if (TextUtils.isEmpty(contentLength)) contentLength = "0";
            resourceParams.responseContentLength = Long.parseLong(contentLength);
            resourceParams.resourceStatus = response.code();
        } else {
            // 请求失败
            if (this.callback != null) {
                // With a callback present, requestErrorStack and requestErrorMsg stay unset and
                // the exception goes only to onException.
                this.callback.onException(e, this.callback.attributes);
            } else {
                resourceParams.requestErrorStack = ExceptionUtils.getStackTrace(e);
                resourceParams.requestErrorMsg = ExceptionUtils.getErrorMessage(e);
            }
        }

        if (this.callback != null) {
            // property is created when absent. putAll then overwrites any existing entry that has
            // the same key as a callback attribute.
            if (resourceParams.property == null) resourceParams.property = new HashMap<>();
            if (this.callback.attributes != null) {
                resourceParams.property.putAll(this.callback.attributes);
            }
        }

        return resourceParams;
    }
}
