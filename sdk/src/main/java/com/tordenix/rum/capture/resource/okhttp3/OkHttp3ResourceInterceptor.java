/*
 * Times each OkHttp call as a resource span and records its request and response details, while
 * leaving the response readable for the caller. intercept passes URLs the handler marks as untaken
 * straight through. For other URLs it starts a span keyed by a request id, may add W3C trace
 * headers to a rebuilt request, proceeds, and builds a ResourceParams from the outcome before
 * stopping the span. An IOException from the chain is held until the data is recorded and then
 * rethrown, and an optional ContentHandlerHelper can take over exception reporting and add its
 * extra data to the recorded properties.
 */
package com.tordenix.rum.capture.resource.okhttp3;

import android.net.Uri;

import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.capture.resource.UnTakeUrlHandler;
import com.tordenix.rum.capture.resource.trace.TraceInjector;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.tordenix.rum.core.utils.ExceptionUtils;
import com.tordenix.rum.logger.Logger;

import io.opentelemetry.api.trace.Span;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import org.jetbrains.annotations.NotNull;

/**
 * A Interceptor which will help fill in detail of {@link Request} and {@link Response} of each request
 * and detail of {@link IOException} of each request failing.
 *
 */
public class OkHttp3ResourceInterceptor implements Interceptor {

    private static final String TAG = "OkhttpResourceInterceptor";

    private final UnTakeUrlHandler unTakeUrlHandler;
    private final ContentHandlerHelper contentHandlerHelper;

    public OkHttp3ResourceInterceptor(ContentHandlerHelper contentHandlerHelper, UnTakeUrlHandler unTakeUrlHandler) {
        this.contentHandlerHelper = contentHandlerHelper;
        this.unTakeUrlHandler = unTakeUrlHandler;
    }

    /**
     * Upper bound in bytes (32 MiB) on how much of a response body is peeked into memory when
     * reading or measuring it.
     */
    private static final int BYTE_LIMIT_COUNT = 32 * 1024 * 1024;

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        IOException ioException = null;

        String url = request.url().toString();
        boolean isUnTakeUrl = this.unTakeUrlHandler.isUnTakeUrl(url);
        // Ignored URLs go straight through with no span, no injected headers and no recorded data.
        if (isUnTakeUrl) {
            Logger.infof(TAG, "%s, ignore by ResourceUrlHandler", url);
            return chain.proceed(request);
        }

        // 1. Assemble ResourceParams
        String id = OkHttp3Utils.identifyRequest(request);
        Logger.infof(TAG, "intercept id: %s", id);
        // The same id is used later to attach the params and stop the resource, so all three calls
        // refer to one entry.
        Span span = ResourceManager.getInstance().startResource(id, request.url().toString());
        if (unTakeUrlHandler.shoudTakeUrl(url)) {
            final Request originalRequest = request;
            // Injects trace context into a copy: prepare gives a builder from the original
            // request, set adds each header to it, and create builds the new request, which
            // replaces request so both the proceeded call and the recorded params carry the added
            // headers.
            request = (Request) TraceInjector.inject(request, Uri.parse(request.url().toString()), span, "w3c", new TraceInjector.InjectCallback() {
                @Override
                public <T> T prepare() {
                    return (T) originalRequest.newBuilder();
                }

                @Override
                public <T> T create(T carrier) {
                    return (T) ((Request.Builder) carrier).build();
                }

                @Override
                public <T> void set(T carrier, String key, String value) {
                    ((Request.Builder) carrier).addHeader(key, value);
                }
            });
        }
        try {
            // 2. call next
            response = chain.proceed(request);
        } catch (IOException ioE) {
            // 2-1 ignore action cause by ignoredUrl is allowed
            if (isUnTakeUrl) {
                throw ioE;
            } else {
                // The failure is stored rather than thrown so the resource is still recorded and
                // stopped; it is rethrown in step 4.
                ioException = ioE;
            }
        }

        // 3. build data
        ResourceParams params = buildParamsFromChain(request, response, ioException);
        ResourceManager.getInstance().setTransformContent(id, params);
        ResourceManager.getInstance().stopResource(id);

        // 4. return response or throw exception
        if (ioException != null) {
            throw ioException;
        } else {
            return response;
        }
    }

    /**
     * On success the response is only peeked, never consumed, so the body returned to the caller
     * can still be read.
     */
    private ResourceParams buildParamsFromChain(Request request, Response response, IOException ioException)
            throws IOException {
        String url = request.url().toString();
        ResourceParams params = new ResourceParams();
        params.url = url;
        params.requestHeader = request.headers().toString();
        params.resourceMethod = request.method();
        params.requestHeaderMap = request.headers().toMultimap();

        if (ioException == null) {
            // no Exception. success

            // 1. response
            params.responseHeader = response.headers().toString();
            params.responseHeaderMap = response.headers().toMultimap();
            params.responseContentType = response.header("Content-Type");
            params.responseConnection = response.header("Connection");
            params.responseContentEncoding = response.header("Content-Encoding");
            // A missing Content-Length counts as 0, which later triggers measuring the length from
            // the body; a non-numeric value makes parseLong throw NumberFormatException.
            params.responseContentLength = Long.parseLong(response.header("Content-Length") == null ? "0" : response.header("Content-Length"));

            params.resourceStatus = response.code();

            // 2. content / response body
            if (params.resourceStatus >= 400) {
                ResponseBody responseBody = response.body();
                String content = "";
                if (HttpHeaders.hasBody(response)) {
                    if (responseBody != null) {
                        // Peek so the body stays readable for the caller.
                        byte[] responseBytes = response.peekBody(BYTE_LIMIT_COUNT).bytes();

                        MediaType contentType = responseBody.contentType();
                        content = new String(responseBytes, OkHttp3Utils.getCharset(contentType));
                    }

                    // Assemble web needed content
                    params.responseBody = content;
                    // With no declared length, the size is estimated as body characters plus
                    // header text length, e.g. a 120-character body with 80 characters of headers
                    // gives 200.
                    if (params.responseContentLength == 0) {
                        params.responseContentLength = content.length();
                        params.responseContentLength += params.responseHeader.length();
                    }
                } else {
                    Logger.info(TAG, "response body empty");
                }
            } else {
                // For responses below 400 the body is peeked only to measure it, again adding the
                // header text length when no Content-Length was sent.
                if (params.responseContentLength == 0) {
                    ResponseBody peekedResponseBody = response.peekBody(BYTE_LIMIT_COUNT);
                    params.responseContentLength = peekedResponseBody.contentLength();
                    params.responseContentLength += params.responseHeader.length();
                }
            }
        } else {
            // Exception
            if (contentHandlerHelper != null) {
                contentHandlerHelper.onException(ioException, contentHandlerHelper.extraData);
            } else {
                params.requestErrorStack = ExceptionUtils.getStackTraceString(ioException);
                params.requestErrorMsg = ExceptionUtils.getNetworkExceptionDesc(ioException);
            }
        }

        // 3. more details
        if (contentHandlerHelper != null) {
            if (params.property == null) {
                params.property = new HashMap<>();
            }
            if (contentHandlerHelper.extraData != null) {
                params.property.putAll(contentHandlerHelper.extraData);
            }
        }
        return params;
    }

    /**
     * Hook for callers to observe requests, responses and exceptions; each instance holds one
     * extraData map that it reuses for every call it handles.
     */
    public abstract static class ContentHandlerHelper {
        /**
         * the extra data will be passed to 'onException'
         */
        private final HashMap<String, Object> extraData = new HashMap<>();

        public abstract void onRequest(Request request, HashMap<String, Object> extraData);

        public abstract void onResponse(Response response, HashMap<String, Object> extraData) throws IOException;

        public abstract void onException(Exception e, HashMap<String, Object> extraData);
    }
}
