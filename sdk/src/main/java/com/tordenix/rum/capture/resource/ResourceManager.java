/*
 * Tracks each network request, keyed by a resource id, from start to export as a telemetry span.
 * startResourceSpan puts an empty ResourceBean and a new span into two concurrent maps.
 * setTransformContent fills in the request and response details, and setNetState fills in the
 * timings; each sets its own ready flag. finishResourceSpan sends nothing until both flags are
 * set, then copies the bean's fields onto the span as attributes, submits the span and removes
 * both map entries. All callers share one lazily created instance, so these maps are the shared
 * state.
 */
package com.tordenix.rum.capture.resource;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.a1.CommonUtils;
import com.tordenix.rum.android.sdk.trace.Span;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.otel.OTelExporter;
import com.tordenix.rum.android.sdk.logger.RumLogger;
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

public class ResourceManager {
    public static final String TAG = "ResourceManager";

    /**
     * Holder idiom: INSTANCE is built when SingletonHolder is first touched, which is the first
     * getInstance call, and JVM class initialization runs that only once.
     */
    public static class SingletonHolder {
        public static final ResourceManager INSTANCE = new ResourceManager();
    }

    /**
     * Holds one bean per request in flight. An entry is added by startResourceSpan and removed
     * only when finishResourceSpan reaches submitEvent, so ids that are never finished stay here.
     */
    public final ConcurrentHashMap<String, ResourceBean> resourceBeans = new ConcurrentHashMap<>();

    /**
     * Runs in parallel with resourceBeans under the same keys; both are added and removed
     * together.
     */
    public final ConcurrentHashMap<String, Span> resourceSpans = new ConcurrentHashMap<>();

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        return ResourceManager.SingletonHolder.INSTANCE;
    }

    /**
     * Reusing an id replaces its bean and span with fresh ones, so anything recorded under that id
     * earlier is dropped. The span's timestamp comes from the clock-synced wall time, not the
     * monotonic clock.
     */
    public Span startResourceSpan(String resourceId, String spanTypeName) {
        RumLogger.debug(TAG, "Start resource span, resource id: %s", resourceId);
        resourceBeans.put(resourceId, new ResourceBean());
        Span resourceSpan = OTelExporter.newEventWithSend(spanTypeName, new HashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
        }}, false);
        resourceSpans.put(resourceId, resourceSpan);
        return resourceSpan;
    }

    @TestOnly
    public void putResourceBean(String resourceId, ResourceBean bean) {
        resourceBeans.put(resourceId, bean);
    }

    @TestOnly
    public ResourceBean getResourceBean(String resourceId) {
        return resourceBeans.get(resourceId);
    }

    /**
     * Needs startResourceSpan first; with no bean for the id it logs and returns without touching
     * anything.
     */
    public void setTransformContent(String resourceId, ResourceParams params) {
        RumLogger.debug(TAG, "Start resource span. set transform content, resource id: %s", resourceId);
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            RumLogger.error(TAG, "resource id: %s is empty, need not set transform content", resourceId);
            return;
        }
        try {
            // If parsing throws, only the five URL fields are skipped and keep whatever they held
            // before. Headers, method, status and snapshot are still recorded.
            Uri uri = CommonUtils.parseUri(params.url);
            resourceBean.url = params.url;
            resourceBean.urlHost = uri.getHost();
            resourceBean.urlPath = uri.getEncodedPath();
            resourceBean.urlProtocol = uri.getScheme();
            resourceBean.urlProtocolVersion = params.protocolVersion;
        } catch (MalformedURLException | URISyntaxException exception) {
            RumLogger.warning(TAG, "parse from url failed. err: %s", exception.getMessage());
        }
        resourceBean.requestHeaderMap = params.requestHeaderMap;
        resourceBean.responseHeaderMap = params.responseHeaderMap;
        resourceBean.resourceMethod = params.resourceMethod;
        // resolve header field content-type
        if (!TextUtils.isEmpty(resourceBean.resourceMethod)
                && resourceBean.resourceMethod.equalsIgnoreCase("GET")
                && resourceBean.responseHeaderMap != null
                && resourceBean.responseHeaderMap.containsKey("content-type")) {
            // Type is resolved only for GET requests whose response map has the exact lowercase
            // key "content-type", and only from its first value. Any other request keeps its
            // previous type. For example, "image/png" gives "image".
            List<String> contentTypeHeaders = resourceBean.responseHeaderMap.get("content-type");
            if (contentTypeHeaders != null && !contentTypeHeaders.isEmpty()) {
                String contentType = contentTypeHeaders.get(0);
                resourceBean.type = resolveResourceType(contentType);
                RumLogger.debug(TAG, "%s contentType: %s, type: %s", resourceBean.url, contentType, resourceBean.type);
            }
        }

        resourceBean.responseContentType = params.responseContentType;
        resourceBean.responseConnection = params.responseConnection;
        // resourceType gets the raw content type string, while type above holds the mapped
        // category.
        resourceBean.resourceType = params.responseContentType;
        resourceBean.resourceStatus = params.resourceStatus;
        resourceBean.resourceSize = params.responseContentLength;
        // Counts String characters, not bytes. A null or empty body counts as 0.
        resourceBean.responseBodySize = TextUtils.isEmpty(params.responseBody) ? 0L : params.responseBody.length();

        // A status of 400 or above stores the response body as errorStack, using "" when the body
        // is null, and leaves errorMsg alone. Status 0 means no response came back, so the
        // request's own error stack and message are used, but only if the stack is not blank. For
        // example, a 404 with body "Not Found" gives errorStack "Not Found".
        if (resourceBean.resourceStatus >= 400) {
            resourceBean.errorStack = params.responseBody == null ? "" : params.responseBody;
        } else if (resourceBean.resourceStatus == 0 && !CommonUtils.isBlank(params.requestErrorStack)) {
            resourceBean.errorStack = params.requestErrorStack;
            resourceBean.errorMsg = params.requestErrorMsg;
        }

        // Keeps any existing snapshot entries. "request" and "response" are overwritten only when
        // the newly built map is non-empty.
        if (resourceBean.snapshot == null) {
            resourceBean.snapshot = new HashMap<>();
        }
        Map<String, Object> request = new HashMap<>();
        if (params.filteredRequestHeaders != null && !params.filteredRequestHeaders.isEmpty()) {
            request.put("headers", params.filteredRequestHeaders);
        }
        if (!TextUtils.isEmpty(params.requestBody)) {
            request.put("payload", params.requestBody);
        }
        if (!request.isEmpty()) {
            resourceBean.snapshot.put("request", request);
        }

        Map<String, Object> response = new HashMap<>();
        if (params.filteredResponseHeaders != null && !params.filteredResponseHeaders.isEmpty()) {
            response.put("headers", params.filteredResponseHeaders);
        }
        if (!TextUtils.isEmpty(params.responseBody)) {
            response.put("payload", params.responseBody);
        }
        if (!response.isEmpty()) {
            resourceBean.snapshot.put("response", response);
        }

        // One of the two flags finishResourceSpan needs before it sends anything.
        resourceBean.contentSet = true;
    }

    public void setNetState(String resourceId, NetStatusBean netStatusBean) {
        RumLogger.debug(TAG, "Start resource span. set net state, resource id: %s", resourceId);
        // Same precondition as setTransformContent: the bean must already exist from
        // startResourceSpan.
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            RumLogger.error(TAG, "resource id: %s is empty, need not set net state", resourceId);
            return;
        }
        // net
        resourceBean.resourceDNS = netStatusBean.getDNSTime();
        resourceBean.resourceSSL = netStatusBean.getSSLTime();
        resourceBean.resourceConnect = netStatusBean.getConnectDuration();
        resourceBean.resourceRedirect = netStatusBean.getRedirectTime();
        resourceBean.resourceTrans = netStatusBean.getResponseTime();
        resourceBean.resourceTTFB = netStatusBean.getTTFB();
        // A non-positive total time falls back to monotonic now minus the bean's startTime. For
        // example, a startTime of 1_000_000_000 and now of 1_250_000_000 give 250_000_000 ns,
        // which finishResourceSpan passes through nanosToMillis.
        long holeRequestTime = netStatusBean.getHoleRequestTime();
        if (holeRequestTime <= 0) {
            holeRequestTime = ClockSync.monotonicNanos() - resourceBean.startTime;
        }
        resourceBean.resourceLoad = holeRequestTime;
        // First byte duration is taken from the same TTFB value as resourceTTFB.
        resourceBean.resourceFirstByte = netStatusBean.getTTFB();
        resourceBean.resourceHostPort = netStatusBean.requestPort;

        // Kept as a map here and turned into a JSON string only in finishResourceSpan.
        resourceBean.timingData = netStatusBean.toTimingMap();
        resourceBean.netStateSet = true;
    }

    /**
     * Each early return leaves both map entries in place. A later call, made after the missing
     * setter has run, can still finish and send the span.
     */
    public void finishResourceSpan(String resourceId) {
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            RumLogger.warning(TAG, "Build resource span failed, can not get resource by id: %s", resourceId);
            return;
        }
        // setTransformContent and setNetState may run in either order; only both flags together
        // allow export.
        if (!resourceBean.netStateSet || !resourceBean.contentSet) {
            RumLogger.warning(TAG, "Resource net or content not ready, should not send span, resource by id: %s", resourceId);
            return;
        }
        RumLogger.debug(TAG, "Stop resource span. resource id: %s", resourceId);
        // Checked after the bean because the two maps are filled and cleared in the same calls.
        Span resourceSpan = resourceSpans.get(resourceId);
        if (resourceSpan == null) {
            RumLogger.warning(TAG, "Build resource span failed, can not get resource span by id: %s", resourceId);
            return;
        }
        // span putAttr , span 添加事件
        OTelExporter.putAttribute(resourceSpan, "event_type", "resource");
        OTelExporter.putAttribute(resourceSpan, "resource.type", resourceBean.type);
        OTelExporter.putAttribute(resourceSpan, "resource.url", resourceBean.url);
        OTelExporter.putAttribute(resourceSpan, "resource.name", resourceBean.urlPath);
        OTelExporter.putAttribute(resourceSpan, "resource.domain", resourceBean.urlHost);
        OTelExporter.putAttribute(resourceSpan, "url.scheme", CommonUtils.getUrlScheme(resourceBean.url));
        OTelExporter.putAttribute(resourceSpan, "resource.method", resourceBean.resourceMethod);
        OTelExporter.putAttribute(resourceSpan, "resource.message", resourceBean.errorMsg);

        // Status and size are passed as they are; every duration is converted from nanoseconds
        // with nanosToMillis.
        OTelExporter.putAttribute(resourceSpan, "resource.status_code", resourceBean.resourceStatus);
        OTelExporter.putAttribute(resourceSpan, "resource.duration", CommonUtils.nanosToMillis(resourceBean.resourceLoad));
        OTelExporter.putAttribute(resourceSpan, "resource.size", resourceBean.resourceSize);
        OTelExporter.putAttribute(resourceSpan, "resource.first_byte_duration", CommonUtils.nanosToMillis(resourceBean.resourceFirstByte));

        OTelExporter.putAttribute(resourceSpan, "resource.dns_duration", CommonUtils.nanosToMillis(resourceBean.resourceDNS));
        OTelExporter.putAttribute(resourceSpan, "resource.connect_duration", CommonUtils.nanosToMillis(resourceBean.resourceConnect));
        OTelExporter.putAttribute(resourceSpan, "resource.ssl_duration", CommonUtils.nanosToMillis(resourceBean.resourceSSL));
        OTelExporter.putAttribute(resourceSpan, "resource.redirect_duration", CommonUtils.nanosToMillis(resourceBean.resourceRedirect));
        OTelExporter.putAttribute(resourceSpan, "resource.download_duration", CommonUtils.nanosToMillis(resourceBean.resourceTrans));

        OTelExporter.putAttribute(resourceSpan, "network.protocol.name", resourceBean.urlProtocol);
        // must convert to Json
        try {
            // A JSON failure only drops this attribute; the span is still built and submitted.
            Map<String, Object> timingMap = resourceBean.timingData;
            if (timingMap != null) {
                OTelExporter.putAttribute(resourceSpan, "resource.timing_data",
                        CommonUtils.mapToJson(timingMap).toString());
            }
        } catch (JSONException e) {
            RumLogger.error(TAG, "Failed to convert timingDataBean to json: %s", e.getMessage());
        }
        // convert to Json
        Map<String, String> traceParamsMap = filterTraceHeaders(resourceBean.requestHeaderMap);
        if (traceParamsMap != null && !traceParamsMap.isEmpty()) {
            OTelExporter.putAttribute(resourceSpan, "resource.trace_id", resourceSpan.getTraceId());
            Map<String, Object> resourceMap = new HashMap<>();
            try {
                resourceMap.put("headers", traceParamsMap);
                OTelExporter.putAttribute(resourceSpan, "resource.trace_data", CommonUtils.mapToJson(resourceMap).toString());
            } catch (JSONException e) {
                RumLogger.error(TAG, "Failed to convert traceHeader to json: %s", e.getMessage());
            }
        }

        // A snapshot that is null or has no request or response part adds no attribute at all.
        if (resourceBean.snapshot != null && !resourceBean.snapshot.isEmpty()) {
            try {
                OTelExporter.putAttribute(resourceSpan, "resource.snapshots", CommonUtils.mapToJson(resourceBean.snapshot).toString());
            } catch (JSONException e) {
                RumLogger.error(TAG, "Failed to convert snapshot to json: %s", e.getMessage());
            }
        }

        // Entries are removed only after submitEvent returns, so a repeated finish for the same id
        // finds no bean and does nothing.
        OTelExporter.submitEvent(resourceSpan);
        resourceBeans.remove(resourceId);
        resourceSpans.remove(resourceId);
    }

    // Keeps only trace propagation headers, taking the first value of each
    public final Map<String, String> filterTraceHeaders(Map<String, List<String>> headers) {
        Map<String, String> params = new HashMap<>();
        if (headers == null) {
            return params;
        }
        for (String key : headers.keySet()) {
            if (key.equals("tracestate") || key.contains("traceparent") || key.startsWith("sw8")) {
                params.put(key, headers.get(key).get(0));
            }
        }
        return params;
    }

    /**
     * Matches the lowercased, trimmed value by prefix, so parameters are ignored: " Text/CSS;
     * charset=utf-8" gives "css". An empty or null value, and any prefix not listed such as
     * "application/json", gives "api".
     */
    public final String resolveResourceType(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return "api";
        }

        contentType = contentType.toLowerCase().trim();
        if (contentType.startsWith("image/")) {
            return "image";
        }
        if (contentType.startsWith("text/css")) {
            return "css";
        }
        if (contentType.startsWith("text/javascript") || contentType.startsWith("application/javascript")) {
            return "js";
        }
        if (contentType.startsWith("video/") || contentType.startsWith("audio/")) {
            return "media";
        }
        if (contentType.startsWith("font/")) {
            return "font";
        }

        return "api";
    }

}
