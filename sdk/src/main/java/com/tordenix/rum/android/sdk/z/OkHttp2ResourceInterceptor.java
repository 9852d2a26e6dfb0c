/*
 * Wraps each OkHttp 2 request in a resource span. Requests pass straight through when the capture
 * service is off or the URL is ignored. Otherwise the interceptor opens a span under a fresh id in
 * ResourceManager, may add trace headers, and times chain.proceed. It then stores request and
 * response details and timings under that id and stops the span. buildResourceParams and
 * buildNetStatus turn the final request, the response or IOException, and the clock readings into
 * the records ResourceManager keeps.
 */
package com.tordenix.rum.android.sdk.z;

import android.net.Uri;

import com.tordenix.rum.android.sdk.propagation.TraceInjector;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.core.utils.ExceptionUtils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.resource.ResourceSnapshotHelper;
import com.tordenix.rum.android.sdk.resource.FilterResult;
import com.tordenix.rum.android.sdk.resource.ResourceFilter;
import com.tordenix.rum.android.sdk.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class OkHttp2ResourceInterceptor implements Interceptor {
    public static final String TAG = "Okhttp2ResourceInterceptor";
    public final ResourceFilter resourceHandler;


    public OkHttp2ResourceInterceptor(ResourceFilter resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        final String spanName = request.url().toString();
        // Computed before the service check, so one value serves both the skip below and the catch
        // block.
        final boolean ignoreUrl = resourceHandler.isIgnoredUrl(spanName);

        final OkHttp2CaptureService captureService = OkHttp2CaptureService.getInstance();
        // The service is looked up on each request, so an interceptor left on a client after
        // uninstall only forwards.
        if (captureService == null || !captureService.isEnabled()) {
            RumLogger.info(TAG, "%s, service disable", spanName);
            return chain.proceed(request);
        }

        if (ignoreUrl) {
            RumLogger.info(TAG, "%s, ignore by ResourceUrlHandler", spanName);
            return chain.proceed(request);
        }

        Request localRequest = request;
        // This random id keys every ResourceManager call for this request, from startSpan through
        // stopSpan.
        String uuid = Utils.randomUuid();
        RumLogger.debug(TAG, "intercept id: %s", uuid);
        TraceSpan span = ResourceManager.getInstance().startSpan(uuid, localRequest.url().toString());

        // Sampling only decides whether trace headers are injected; the span is recorded either
        // way.
        FilterResult decision = resourceHandler.evaluateSampling(spanName);

        Map<String, List<String>> reqHeaders = localRequest.headers() == null ? null : localRequest.headers().toMultimap();

        final boolean alreadyHasTraceId = resourceHandler.extractTraceContext(reqHeaders, span);
        // Headers are injected only when sampled and the incoming headers carry no trace context,
        // so an upstream trace id is kept rather than doubled.
        if (decision.sampled && !alreadyHasTraceId) {
            // The carrier lets TraceInjector build a copy: newCarrier starts a builder from the
            // original request, putHeader appends each header, and unwrap builds the new Request
            // that replaces localRequest.
            localRequest = TraceInjector.injectHeaders(localRequest, Uri.parse(localRequest.urlString()), span, decision.protocol, new TraceInjector.Carrier() {
                @Override
                public <T> T newCarrier() {
                    return (T) request.newBuilder();
                }

                @Override
                public <T> T unwrap(T builder) {
                    return (T) ((Request.Builder) builder).build();
                }

                @Override
                public <T> void putHeader(T builder, String key, String value) {
                    ((Request.Builder) builder).addHeader(key, value);
                }
            });
        }

        IOException throwable = null;
        Response response = null;
        // Both start readings are taken back to back before proceed, so they are nearly equal.
        long fetchStartTime = ClockSync.monotonicNanos();
        long requestStartTime = ClockSync.monotonicNanos();

        try {
            response = chain.proceed(localRequest);
        } catch (IOException e) {
            // The exception is held rather than thrown so the failed request is still recorded; it
            // is rethrown only after stopSpan.
            throwable = e;
            if (ignoreUrl) {
                throw e;
            }
        }

        // Both end readings are taken right after proceed returns or throws, before any params are
        // built.
        long responseStartTime = ClockSync.monotonicNanos();

        long responseEndTime = ClockSync.monotonicNanos();

        // Content and network state are stored first, because stopSpan comes last.
        ResourceParams resourceParams = buildResourceParams(localRequest, response, throwable);
        ResourceManager.getInstance().setTransformContent(uuid, resourceParams);
        ResourceManager.getInstance().setNetState(uuid,
                buildNetStatus(localRequest, fetchStartTime, requestStartTime, responseStartTime, responseEndTime));
        ResourceManager.getInstance().stopSpan(uuid);

        if (throwable == null) {
            return response;
        } else {
            throw throwable;
        }
    }


    /**
     * Fills the request side always and the response side only when e is null, in which case
     * response is non-null. On failure it stores the stack trace and a network-error description,
     * leaving status and response fields unset.
     */
    public final ResourceParams buildResourceParams(Request localRequest, Response response, IOException e) throws IOException {
        String url = localRequest.url().toString();

        ResourceParams params = new ResourceParams();
        params.url = url;
        params.resourceMethod = localRequest.method();
        // These headers include any trace headers injected above.
        params.requestHeaderMap = localRequest.headers().toMultimap();


        SdkConfig rumConfig = SdkConfig.AppConfigHolder.getInstance();
        ResourceSnapshotHelper<Request, Response> dataFilter = null;
        // Header and body filtering run only when the app config supplies an OkHttp2 snapshot
        // provider; without one both bodies are null and the filtered headers stay unset.
        if (rumConfig != null && rumConfig.getOkHttp2SnapshotProvider() != null) {
            dataFilter = new ResourceSnapshotHelper<>(rumConfig.getOkHttp2SnapshotProvider());
        }

        if (dataFilter != null) {
            params.filteredRequestHeaders = dataFilter.filterRequestHeaders(params.requestHeaderMap);
        }
        if (dataFilter != null) {
            params.requestBody = dataFilter.filterRequestBody(localRequest);
        } else {
            params.requestBody = null;
        }

        if (e == null) {
            params.responseHeaderMap = response.headers().toMultimap();
            params.responseContentType = response.header("Content-Type");
            params.responseConnection = response.header("Connection");
            String length = response.header("Content-Length");
            // A missing Content-Length becomes 0, e.g. a chunked response that sends no such
            // header is reported with length 0.
            params.responseContentLength = Long.parseLong(length != null ? length : "0");
            params.resourceStatus = response.code();

            if (dataFilter != null) {
                params.filteredResponseHeaders = dataFilter.filterResponseHeaders(params.responseHeaderMap);
            }
            if (dataFilter != null) {
                params.responseBody = dataFilter.filterResponseBody(response);
            } else {
                params.responseBody = null;
            }
        } else {
            params.requestErrorStack = ExceptionUtils.getStackTraceString(e);
            params.requestErrorMsg = ExceptionUtils.getNetworkExceptionDesc(e);
        }
        return params;
    }

    /**
     * Copies the four monotonic readings as given. The port comes from httpUrl, which returns the
     * scheme default when the URL has none, e.g. 443 for https.
     */
    public final NetStatusBean buildNetStatus(Request localRequest, long fetchStartTime, long requestStartTime,
                                              long responseStartTime, long responseEndTime) {
        NetStatusBean netStatusBean = new NetStatusBean();
        netStatusBean.requestHost = localRequest.url().getHost();
        netStatusBean.requestPort = localRequest.httpUrl().port();
        netStatusBean.fetchStartTime = fetchStartTime;
        netStatusBean.responseStartTime = responseStartTime;
        netStatusBean.responseEndTime = responseEndTime;
        netStatusBean.requestStartTime = requestStartTime;
        netStatusBean.setRequestType("OkHttp2");
        return netStatusBean;
    }
}
