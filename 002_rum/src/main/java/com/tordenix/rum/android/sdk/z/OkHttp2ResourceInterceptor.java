package com.tordenix.rum.android.sdk.z;

import android.net.Uri;

import com.tordenix.rum.android.sdk.b0.TraceInjector;
import com.tordenix.rum.android.sdk.b1.MapJsonConverter;
import com.tordenix.rum.android.sdk.b1.ThrowableUtils;
import com.tordenix.rum.android.sdk.c1.Logger;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.o0.Clock;
import com.tordenix.rum.android.sdk.p0.CaptureConfig;
import com.tordenix.rum.android.sdk.resource.HttpDataFilter;
import com.tordenix.rum.android.sdk.resource.ResourceDecision;
import com.tordenix.rum.android.sdk.resource.ResourceHandler;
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
    public final ResourceHandler resourceHandler;
    public long fetchStartTime = -1;
    public long requestStartTime = -1;
    public long responseStartTime = -1;
    public long responseEndTime = -1;
    public long dnsEndTime = -1;
    public long dnsStartTime = -1;
    public long sslEndTime = -1;
    public long sslStartTime = -1;
    public long tcpStartTime = -1;
    public long tcpEndTime = -1;


    public OkHttp2ResourceInterceptor(ResourceHandler resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        final String spanName = request.url().toString();
        final boolean ignoreUrl = resourceHandler.isIgnoredUrl(spanName);

        final OkHttp2CaptureService captureService = OkHttp2CaptureService.getInstance();
        if (captureService == null || !captureService.isEnabled()) {
            Logger.info(TAG, "%s, service disable", spanName);
            return chain.proceed(request);
        }

        if (ignoreUrl) {
            Logger.info(TAG, "%s, ignore by ResourceUrlHandler", spanName);
            return chain.proceed(request);
        }

        Request localRequest = request;
        String uuid = MapJsonConverter.generateId();
        Logger.debug(TAG, "intercept id: %s", uuid);
        TraceSpan span = ResourceManager.getInstance().startSpan(uuid, localRequest.url().toString());

        ResourceDecision decision = resourceHandler.getDecision(spanName);

        Map<String, List<String>> reqHeaders = localRequest.headers() == null ? null : localRequest.headers().toMultimap();

        final boolean alreadyHasTraceId = resourceHandler.containsTraceHeaders(reqHeaders, span);
        if (decision.shouldTrace && !alreadyHasTraceId) {
            localRequest = TraceInjector.inject(localRequest, Uri.parse(localRequest.urlString()), span, decision.options, new TraceInjector.RequestAdapter() {
                @Override
                public <T> T newBuilder() {
                    return (T) request.newBuilder();
                }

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

        IOException throwable = null;
        Response response = null;
        fetchStartTime = Clock.nanoTime();
        dnsStartTime = Clock.nanoTime();
        requestStartTime = Clock.nanoTime();

        try {
            response = chain.proceed(localRequest);
        } catch (IOException e) {
            throwable = e;
            if (ignoreUrl) {
                throw new IOException(e);
            }
        }

        dnsEndTime = Clock.nanoTime();
        long now = Clock.nanoTime();

        if ("https".equalsIgnoreCase(localRequest.url().getProtocol())) {
            sslStartTime = now;
            sslEndTime = Clock.nanoTime();
        }

        responseStartTime = Clock.nanoTime();

        responseEndTime = Clock.nanoTime();

        ResourceParams resourceParams = buildResourceParams(localRequest, response, throwable);
        ResourceManager.getInstance().setTransformContent(uuid, resourceParams);
        ResourceManager.getInstance().setNetState(uuid, buildNetStatus(localRequest));
        ResourceManager.getInstance().stopSpan(uuid);

        if (throwable == null) {
            return response;
        } else {
            throw new IOException(throwable);
        }
    }


    public final ResourceParams buildResourceParams(Request localRequest, Response response, IOException e) throws IOException {
        String url = localRequest.url().toString();

        ResourceParams params = new ResourceParams();
        params.url = url;
        params.resourceMethod = localRequest.method();
        params.requestHeaderMap = localRequest.headers().toMultimap();


        CaptureConfig rumConfig = CaptureConfig.getInstance();
        HttpDataFilter<Request, Response> dataFilter = null;
        if (rumConfig != null && rumConfig.getResourceConfig() != null) {
            dataFilter = new HttpDataFilter<>(rumConfig.getResourceConfig());
        }

        if (dataFilter != null) {
            params.filteredRequestHeaders = dataFilter.filterRequestHeaders(params.requestHeaderMap);
        }
        if (dataFilter != null) {
            params.requestBody = dataFilter.getRequestBody(localRequest);
        } else {
            params.requestBody = null;
        }

        if (e == null) {
            params.responseHeaderMap = response.headers().toMultimap();
            params.responseContentType = response.header("Content-Type");
            params.responseConnection = response.header("Connection");
            String length = response.header("Content-Length");
            params.responseContentLength = Long.parseLong(length != null ? length : "0");
            params.resourceStatus = response.code();

            if (dataFilter != null) {
                params.filteredResponseHeaders = dataFilter.filterResponseHeaders(params.responseHeaderMap);
            }
            if (dataFilter != null) {
                params.responseBody = dataFilter.getResponseBody(response);
            } else {
                params.responseBody = null;
            }
        } else {
            params.requestErrorStack = ThrowableUtils.getStackTrace(e);
            params.requestErrorMsg = ThrowableUtils.getMessage(e);
        }
        return params;
    }

    public final NetStatusBean buildNetStatus(Request localRequest) {
        NetStatusBean netStatusBean = new NetStatusBean();
        netStatusBean.requestHost = localRequest.url().getHost();
        netStatusBean.requestPort = localRequest.httpUrl().port();
        netStatusBean.fetchStartTime = fetchStartTime;
        netStatusBean.responseStartTime = responseStartTime;
        netStatusBean.responseEndTime = responseEndTime;
        netStatusBean.dnsEndTime = dnsEndTime;
        netStatusBean.dnsStartTime = dnsStartTime;
        netStatusBean.sslEndTime = sslEndTime;
        netStatusBean.sslStartTime = sslStartTime;
        netStatusBean.tcpStartTime = tcpStartTime;
        netStatusBean.tcpEndTime = tcpEndTime;
        netStatusBean.requestStartTime = requestStartTime;
        netStatusBean.setRequestType("OkHttp2");
        return netStatusBean;
    }
}
