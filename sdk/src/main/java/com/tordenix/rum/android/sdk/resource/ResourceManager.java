/*
 * Tracks each network resource request from start to report, keyed by a caller-chosen resourceId.
 * startSpan creates an empty ResourceBean and a tracing span and stores both; setTransformContent
 * fills the bean from request and response parameters and setNetState fills its timing values,
 * each setting its own ready flag. stopSpan proceeds only once both flags are set, copies the bean
 * onto the span as attributes, finalizes it and drops both map entries. Calls for an id with no
 * stored bean are logged and ignored, so startSpan must come first.
 */
package com.tordenix.rum.android.sdk.resource;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.TestOnly;
import org.json.JSONException;

/**
 * 资源管理器
 */
public class ResourceManager {
    public static final String TAG = "ResourceManager";

    /**
     * The JVM initializes Holder only once, on first access, so INSTANCE is built on the first
     * getInstance call and every call returns that same object.
     */
    public static class Holder {
        public static final ResourceManager INSTANCE = new ResourceManager();
    }

    /**
     * 缓存一个完整的 Resource
     * key: resourceId
     * value: ResourceBean
     */
    public final ConcurrentHashMap<String, ResourceBean> resourceBeans = new ConcurrentHashMap<>();
    /**
     * 用一个独立map管理 TraceSpan
     * key: resourceId
     * value: TraceSpan
     */
    public final ConcurrentHashMap<String, TraceSpan> resourceSpans = new ConcurrentHashMap<>();

    public static ResourceManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Public, so separate instances can be made; each has its own maps and does not see spans
     * started through getInstance.
     */
    public ResourceManager() {
    }

    /**
     * Same as startSpanWithAttributes with no extra attributes, so the span gets only the
     * timestamp.
     */
    public TraceSpan startSpan(String resourceId, String spanName) {
        return startSpanWithAttributes(resourceId, spanName, null);
    }

    /**
     * Puts a new empty bean and the new span under resourceId, replacing any earlier pair for that
     * id. The caller's attributes are copied into a new map, so that map is not changed, and a
     * timestamp from ClockSync.correctedTimeMillis is added only if the caller supplied none.
     */
    public TraceSpan startSpanWithAttributes(String resourceId, String spanName, Map<String, Object> attributes) {
        RumLogger.debug(TAG, "Start resource span, resource id: %s", resourceId);
        ResourceBean resourceBean = new ResourceBean();
        resourceBeans.put(resourceId, resourceBean);
        Map<String, Object> newAttributes = new HashMap<>();
        if (attributes != null) {
            newAttributes.putAll(attributes);
        }
        if (!newAttributes.containsKey("timestamp")) {
            newAttributes.put("timestamp", ClockSync.correctedTimeMillis());
        }
        TraceSpan span = OtelTracer.startSpanOptionally(spanName, newAttributes, false);
        resourceSpans.put(resourceId, span);
        return span;
    }

    /**
     * Test hooks that read or place beans directly; putResourceBean stores no span, so stopSpan on
     * such an id returns at the span lookup unless a span was stored too.
     */
    @TestOnly
    public void putResourceBean(String resourceId, ResourceBean resourceBean) {
        resourceBeans.put(resourceId, resourceBean);
    }

    @TestOnly
    public ResourceBean getResourceBean(String resourceId) {
        return resourceBeans.get(resourceId);
    }

    /**
     * Copies request and response details into the bean started for resourceId and marks it
     * content-ready. A URL that fails to parse is logged and leaves url, host, path, scheme and
     * protocol version unset, but the remaining fields are still filled and contentSet still
     * becomes true.
     */
    public void setTransformContent(String resourceId, ResourceParams resourceParams) {
        RumLogger.debug(TAG, "Start resource span. set transform content, resource id: %s", resourceId);
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            RumLogger.warning(TAG, "resource id: %s is empty, need not set transform content", resourceId);
            return;
        }
        try {
            Uri url = Utils.parseUri(resourceParams.url);
            resourceBean.url = resourceParams.url;
            resourceBean.urlHost = url.getHost();
            resourceBean.urlPath = url.getEncodedPath();
            resourceBean.urlProtocol = url.getScheme();
            resourceBean.urlProtocolVersion = resourceParams.protocolVersion;
        } catch (MalformedURLException | URISyntaxException e) {
            RumLogger.error(TAG, "parse from url failed. err: %s", e.getMessage());
        }
        resourceBean.requestHeaderMap = resourceParams.requestHeaderMap;
        resourceBean.responseHeaderMap = resourceParams.responseHeaderMap;
        resourceBean.resourceMethod = resourceParams.resourceMethod;

        // The type is derived only for GET requests, from the first value under the exact key
        // "content-type"; for example GET with ["image/png"] gives "image", while a POST keeps
        // whatever type the bean already had.
        if (!TextUtils.isEmpty(resourceBean.resourceMethod)
                && resourceBean.resourceMethod.equalsIgnoreCase("GET")
                && resourceBean.responseHeaderMap != null
                && resourceBean.responseHeaderMap.containsKey("content-type")) {
            List<String> contentTypes = resourceBean.responseHeaderMap.get("content-type");
            if (contentTypes != null && !contentTypes.isEmpty()) {
                String contentType = contentTypes.get(0);
                resourceBean.type = resolveResourceType(contentType);
                RumLogger.debug(TAG, "%s contentType: %s, type: %s", resourceBean.url, contentType, resourceBean.type);
            }
        }

        resourceBean.responseContentType = resourceParams.responseContentType;
        resourceBean.responseConnection = resourceParams.responseConnection;
        resourceBean.resourceType = resourceParams.responseContentType;
        resourceBean.resourceStatus = resourceParams.resourceStatus;
        resourceBean.resourceSize = resourceParams.responseContentLength;
        // String.length() counts UTF-16 chars, not bytes, so a body "héllo" counts 5 though it is
        // 6 bytes in UTF-8; a null or empty body gives 0.
        resourceBean.responseBodySize = TextUtils.isEmpty(resourceParams.responseBody) ? 0 : (long) resourceParams.responseBody.length();

        // Status 400 or above marks failure with the body as error stack, or "" when the body is
        // null, e.g. 404 with no body gives errorStack "" and success 0. Status 0 counts as
        // failure only when a request error stack was supplied. Any other case leaves success and
        // the error fields as they were.
        if (resourceBean.resourceStatus >= 400) {
            resourceBean.errorStack = resourceParams.responseBody == null ? "" : resourceParams.responseBody;
            resourceBean.success = 0;
        } else if (resourceBean.resourceStatus == 0
                && !Utils.isNullOrEmpty(resourceParams.requestErrorStack)) {
            resourceBean.errorStack = resourceParams.requestErrorStack;
            resourceBean.errorMsg = resourceParams.requestErrorMsg;
            resourceBean.success = 0;
        }

        // Created once and then reused, so entries stored by an earlier call for the same id
        // remain unless overwritten below.
        if (resourceBean.snapshot == null) {
            resourceBean.snapshot = new HashMap<>();
        }

        // A "request" entry is added only when there are filtered headers or a non-empty body;
        // with neither, no key is written.
        Map<String, Object> request = new HashMap<>();
        if (resourceParams.filteredRequestHeaders != null
                && !resourceParams.filteredRequestHeaders.isEmpty()) {
            request.put("headers", resourceParams.filteredRequestHeaders);
        }
        if (!TextUtils.isEmpty(resourceParams.requestBody)) {
            request.put("payload", resourceParams.requestBody);
        }
        if (!request.isEmpty()) {
            resourceBean.snapshot.put("request", request);
        }

        // Built the same way from the filtered response headers and the response body.
        Map<String, Object> response = new HashMap<>();
        if (resourceParams.filteredResponseHeaders != null
                && !resourceParams.filteredResponseHeaders.isEmpty()) {
            response.put("headers", resourceParams.filteredResponseHeaders);
        }
        if (!TextUtils.isEmpty(resourceParams.responseBody)) {
            response.put("payload", resourceParams.responseBody);
        }
        if (!response.isEmpty()) {
            resourceBean.snapshot.put("response", response);
        }

        // Set last, after every field is copied; stopSpan will not report until this and
        // netStateSet are both true.
        resourceBean.contentSet = true;
    }

    /**
     * Copies timing values from netStatus into the bean and marks it net-ready; an unknown id is
     * logged and ignored.
     */
    public void setNetState(String resourceId, NetStatusBean netStatus) {
        RumLogger.debug(TAG, "Start resource span. set net state, resource id: %s", resourceId);
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            RumLogger.warning(TAG, "resource id: %s is empty, need not set net state", resourceId);
            return;
        }
        resourceBean.resourceDNS = netStatus.getDNSTime();
        resourceBean.resourceSSL = netStatus.getSSLTime();
        resourceBean.resourceConnect = netStatus.getConnectDuration();
        resourceBean.resourceRedirect = netStatus.getRedirectTime();
        resourceBean.resourceTrans = netStatus.getResponseTime();
        resourceBean.resourceTTFB = netStatus.getTTFB();
        // If getHoleRequestTime is zero or negative, the load time falls back to the monotonic
        // clock now minus the bean's startTime.
        long resourceLoad = netStatus.getHoleRequestTime();
        if (resourceLoad <= 0) {
            resourceLoad = ClockSync.monotonicNanos() - resourceBean.startTime;
        }
        resourceBean.resourceLoad = resourceLoad;
        // Takes the same TTFB value already stored in resourceTTFB; stopSpan reports this one as
        // first_byte_duration.
        resourceBean.resourceFirstByte = netStatus.getTTFB();
        resourceBean.resourceHostPort = netStatus.requestPort;

        resourceBean.timingData = netStatus.toTimingMap();

        resourceBean.netStateSet = true;
    }

    /**
     * Matches by prefix after lowercasing and trimming, e.g. " Image/PNG" becomes "image/png" and
     * gives "image", and "application/javascript; charset=utf-8" gives "js"; null, empty or any
     * unmatched type such as "application/json" gives "api".
     */
    public final String resolveResourceType(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return "api";
        }
        contentType = contentType.toLowerCase().trim();

        if (contentType.startsWith("image/")) {
            return "image";
        } else if (contentType.startsWith("text/css")) {
            return "css";
        } else if (contentType.startsWith("text/javascript")
                || contentType.startsWith("application/javascript")) {
            return "js";
        } else if (contentType.startsWith("video/")
                || contentType.startsWith("audio/")) {
            return "media";
        } else if (contentType.startsWith("font/")) {
            return "font";
        } else {
            return "api";
        }
    }

    /**
     * Checks in order that the bean exists, both ready flags are set and a span exists, then sets
     * attributes, finalizes the span and removes both entries. A failed check only logs, leaving
     * both map entries in place for a later call.
     */
    public void stopSpan(String resourceId) {
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            RumLogger.error(TAG, "Build resource span failed, can not get resource by id: %s", resourceId);
            return;
        }
        if (!resourceBean.netStateSet || !resourceBean.contentSet) {
            RumLogger.error(TAG, "Resource net or content not ready, should not send span, resource by id: %s", resourceId);
            return;
        }

        RumLogger.debug(TAG, "Stop resource span. resource id: %s", resourceId);
        TraceSpan span = resourceSpans.get(resourceId);
        if (span == null) {
            RumLogger.error(TAG, "Build resource span failed, can not get resource span by id: %s", resourceId);
            return;
        }

        OtelTracer.setStringAttribute(span, "event_type", "resource");
        OtelTracer.setStringAttribute(span, "resource.type", resourceBean.type);
        OtelTracer.setStringAttribute(span, "resource.url", resourceBean.url);
        OtelTracer.setStringAttribute(span, "resource.name", resourceBean.urlPath);
        OtelTracer.setStringAttribute(span, "resource.domain", resourceBean.urlHost);
        OtelTracer.setStringAttribute(span, "url.scheme", Utils.getUrlScheme(resourceBean.url));
        OtelTracer.setStringAttribute(span, "resource.method", resourceBean.resourceMethod);
        OtelTracer.setStringAttribute(span, "resource.message", resourceBean.errorMsg);

        OtelTracer.setIntegerAttribute(span, "resource.status_code", resourceBean.resourceStatus);
        OtelTracer.setIntegerAttribute(span, "resource.success", resourceBean.success);
        // Durations go through Utils.nanosToMillis before being set; status, success and size are
        // set unchanged.
        OtelTracer.setLongAttribute(span, "resource.duration", Utils.nanosToMillis(resourceBean.resourceLoad));
        OtelTracer.setLongAttribute(span, "resource.size", resourceBean.resourceSize);
        OtelTracer.setLongAttribute(span, "resource.first_byte_duration", Utils.nanosToMillis(resourceBean.resourceFirstByte));

        OtelTracer.setLongAttribute(span, "resource.dns_duration", Utils.nanosToMillis(resourceBean.resourceDNS));
        OtelTracer.setLongAttribute(span, "resource.connect_duration", Utils.nanosToMillis(resourceBean.resourceConnect));
        OtelTracer.setLongAttribute(span, "resource.ssl_duration", Utils.nanosToMillis(resourceBean.resourceSSL));
        OtelTracer.setLongAttribute(span, "resource.redirect_duration", Utils.nanosToMillis(resourceBean.resourceRedirect));
        OtelTracer.setLongAttribute(span, "resource.download_duration", Utils.nanosToMillis(resourceBean.resourceTrans));
        OtelTracer.setStringAttribute(span, "network.protocol.name", resourceBean.urlProtocol);

        // A JSON conversion failure here or below only drops that one attribute; the span is still
        // finalized.
        try {
            Map<String, Object> timingData = resourceBean.timingData;
            if (timingData != null) {
                OtelTracer.setStringAttribute(span, "resource.timing_data", Utils.mapToJson(timingData).toString());
            }
        } catch (JSONException e) {
            RumLogger.warning(TAG, "Failed to convert timingDataBean to json: %s", e.getMessage());
        }

        // trace_id and trace_data are added only when the request carried matching trace headers;
        // trace_data is JSON shaped as {"headers": {name: first value}}.
        Map<String, String> traceHeaderMap = extractTraceHeaders(resourceBean.requestHeaderMap);
        if (traceHeaderMap != null && !traceHeaderMap.isEmpty()) {
            OtelTracer.setStringAttribute(span, "resource.trace_id", span.getTraceId());
            Map<String, Object> traceCollect = new HashMap<>();
            try {
                traceCollect.put("headers", traceHeaderMap);
                OtelTracer.setStringAttribute(span, "resource.trace_data", Utils.mapToJson(traceCollect).toString());
            } catch (JSONException e) {
                RumLogger.warning(TAG, "Failed to convert traceHeader to json: %s", e.getMessage());
            }
        }

        if (resourceBean.snapshot != null && !resourceBean.snapshot.isEmpty()) {
            try {
                OtelTracer.setStringAttribute(span, "resource.snapshots", Utils.mapToJson(resourceBean.snapshot).toString());
            } catch (JSONException e) {
                RumLogger.warning(TAG, "Failed to convert snapshot to json: %s", e.getMessage());
            }
        }

        // Entries are removed only after finalizing, so each id is reported once and a later
        // stopSpan for it just logs an error.
        OtelTracer.finalizeSpan(span);
        resourceBeans.remove(resourceId);
        resourceSpans.remove(resourceId);
    }

    /**
     * 只保留链路追踪相关的请求头，每个取第一个值
     */
    public final Map<String, String> extractTraceHeaders(Map<String, List<String>> headerFields) {
        // Matching is case-sensitive: keys equal to "tracestate", containing "traceparent" or
        // starting with "sw8" are kept, e.g. {traceparent:[a,b], Accept:[c]} gives
        // {traceparent:a}; a null map gives an empty map.
        Map<String, String> traceData = new HashMap<>();
        if (headerFields == null) {
            return traceData;
        }
        for (String key : headerFields.keySet()) {
            if (key.equals("tracestate") ||
                    key.contains("traceparent") ||
                    key.startsWith("sw8")) {
                traceData.put(key, headerFields.get(key).get(0));
            }
        }
        return traceData;
    }
}
