/*
 * Follows a single network request through four calls that share a resource id. startResourceSpan
 * stores an empty ResourceBean and an open span under that id in two concurrent maps.
 * setResourceContent and setResourceNetState then fill the bean's URL, header, status and timing
 * fields, in either order. endResourceSpan copies the bean onto the span as attributes, ends the
 * span and removes both entries. It does this only after both setters have run for the id, and all
 * callers share one instance obtained through getInstance.
 */
package com.tordenix.rum.capture.resource;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.common.CommonUtils;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.span.RumSpan;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.tracing.SpanHelper;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.tordenix.rum.core.model.network.TimingDataBean;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.TestOnly;
import org.json.JSONException;

/**
 * 一次资源请求中，
 * 注册请求开始
 * setResourceContent 拼装业务信息
 * setResourceNetState 拼装网络信息
 * endResourceSpan 拼装并发送Span
 */
public class ResourceManager {

    public static final String TAG = "ResourceManager";

    /**
     * Both maps use the same keys. An entry is added in startResourceSpan and removed only at the
     * end of a successful endResourceSpan.
     */
    public final ConcurrentHashMap<String, ResourceBean> resourceBeans = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, RumSpan> resourceSpans = new ConcurrentHashMap<>();

    /**
     * The private constructor means code outside this class gets the single instance through
     * InstanceHolder, which creates it when the holder class is first used.
     */
    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 请求开始 注册span
     *
     * @param resourceId resource name
     */
    public RumSpan startResourceSpan(String resourceId, String spanName) {
        Logger.debug("ResourceManager", "Start resource span, resource id: %s", resourceId);
        // Starting an id that is already present replaces its bean and span with fresh ones.
        resourceBeans.put(resourceId, new ResourceBean());
        // The double-brace initializer builds an anonymous HashMap subclass that carries the start
        // timestamp as a span attribute.
        RumSpan resourceSpan = SpanHelper.startSpan(spanName, new HashMap<String, Object>() {{
            put("timestamp", TimeUtils.currentTimestamp());
        }}, false);
        resourceSpans.put(resourceId, resourceSpan);
        return resourceSpan;
    }

    /**
     * This registers a bean with no span, so endResourceSpan for that id stops at the span lookup.
     */
    @TestOnly
    public void putResourceBean(String resourceId, ResourceBean resourceBean) {
        resourceBeans.put(resourceId, resourceBean);
    }

    /**
     * 请求内容
     */
    public void setResourceContent(String resourceId, ResourceParams resourceParams) {
        Logger.debug("ResourceManager", "Start resource span. set transform content, resource id: %s", resourceId);
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        // Content for an id that was never started, or has already ended, is dropped.
        if (resourceBean == null) {
            Logger.warn("ResourceManager", "resource id: %s is empty, need not set transform content", resourceId);
            return;
        }
        // If the URL cannot be parsed, only the URL fields stay unset. Headers and status are
        // still copied and contentSet is still raised.
        try {
            Uri urlUri = CommonUtils.parseUri(resourceParams.url);
            resourceBean.url = resourceParams.url;
            resourceBean.urlHost = urlUri.getHost();
            resourceBean.urlPath = urlUri.getEncodedPath();
            resourceBean.urlProtocol = urlUri.getScheme();
            resourceBean.urlProtocolVersion = resourceParams.protocolVersion;
        } catch (MalformedURLException | URISyntaxException e) {
            Logger.error("ResourceManager", "parse from url failed. err: %s", e.getMessage());
        }
        resourceBean.requestHeader = resourceParams.requestHeader;
        resourceBean.responseHeader = resourceParams.responseHeader;
        resourceBean.requestHeaderMap = resourceParams.requestHeaderMap;
        resourceBean.responseHeaderMap = resourceParams.responseHeaderMap;
        resourceBean.resourceMethod = resourceParams.resourceMethod;
        // The type is derived only for GET requests whose header map has the exact lowercase key
        // "content-type". For example, GET with ["image/png"] gives "image". In every other case
        // type keeps its previous value.
        if (!TextUtils.isEmpty(resourceBean.resourceMethod) && resourceBean.resourceMethod.equalsIgnoreCase("GET")
                && resourceBean.responseHeaderMap != null && resourceBean.responseHeaderMap.containsKey("content-type")) {
            List<String> types = resourceBean.responseHeaderMap.get("content-type");
            if (types != null && !types.isEmpty()) {
                String contentType = types.get(0);
                resourceBean.type = getResourceType(contentType);
                Logger.debug("ResourceManager", "%s contentType: %s, type: %s", resourceBean.url, contentType, resourceBean.type);
            }
        }
        resourceBean.responseContentType = resourceParams.responseContentType;
        resourceBean.responseConnection = resourceParams.responseConnection;
        resourceBean.responseContentEncoding = resourceParams.responseContentEncoding;
        // resourceType is the raw content type string, kept separate from the category stored in
        // type above.
        resourceBean.resourceType = resourceBean.responseContentType;
        resourceBean.resourceStatus = resourceParams.resourceStatus;
        resourceBean.resourceSize = resourceParams.responseContentLength;
        // This counts the characters of the body string, not its bytes. A null or empty body gives
        // 0.
        resourceBean.responseBodySize = TextUtils.isEmpty(resourceParams.responseBody) ? 0 : (long) resourceParams.responseBody.length();

        // A status of 400 or higher takes the response body as the error stack, or an empty string
        // if the body is null. A status of 0 with a request error stack takes that stack and the
        // message. Any other status leaves errorStack and errorMsg untouched.
        if (resourceBean.resourceStatus >= 400) {
            resourceBean.errorStack = resourceParams.responseBody == null ? "" : resourceParams.responseBody;
        } else if (resourceBean.resourceStatus == 0 && !CommonUtils.isEmpty(resourceParams.requestErrorStack)) {
            resourceBean.errorStack = resourceParams.requestErrorStack;
            resourceBean.errorMsg = resourceParams.requestErrorMsg;
        }
        // endResourceSpan checks this flag.
        resourceBean.contentSet = true;
    }

    /**
     * 请求网络状态
     *
     * @param resourceId resource name
     */
    public void setResourceNetState(String resourceId, NetStatusBean netStatusBean) {
        Logger.debug("ResourceManager", "Start resource span. set net state, resource id: %s", resourceId);
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            Logger.warn("ResourceManager", "resource id: %s is empty, need not set net state", resourceId);
            return;
        }

        resourceBean.resourceDNS = netStatusBean.getDNSTime();
        resourceBean.resourceSSL = netStatusBean.getSSLTime();
        resourceBean.resourceTCP = netStatusBean.getTcpTime();
        resourceBean.resourceTrans = netStatusBean.getResponseTime();
        resourceBean.resourceTTFB = netStatusBean.getTTFB();
        // When the whole-request time is zero or negative, the load time falls back to the current
        // time minus the bean's startTime.
        long resourceLoad = netStatusBean.getHoleRequestTime();
        if (resourceLoad <= 0) {
            long endTimeMicros = TimeUtils.currentTime();
            resourceLoad = endTimeMicros - resourceBean.startTime;
        }
        resourceBean.resourceLoad = resourceLoad;
        resourceBean.resourceFirstByte = netStatusBean.getFirstByteTime();
        resourceBean.resourceHostPort = netStatusBean.requestPort;

        // An existing TimingDataBean is reused, so a repeated call overwrites its fields instead
        // of replacing the object.
        TimingDataBean dataBean = resourceBean.timingDataBean == null ? new TimingDataBean() : resourceBean.timingDataBean;
        dataBean.entryType = "resource";
        // Each value is divided by one million with integer division, so 5,999,999 becomes 5.
        // duration reads getHoleRequestTime directly and ignores the fallback above, so it can be
        // zero or negative while resourceLoad is positive.
        dataBean.startTime = netStatusBean.requestStartTime / 1000 / 1000;
        dataBean.duration = netStatusBean.getHoleRequestTime() / 1000 / 1000;
        dataBean.fetchStart = netStatusBean.fetchStartTime / 1000 / 1000;
        // This reads whatever resourceSize holds at the moment, so it depends on whether
        // setResourceContent has already run.
        dataBean.decodedBodySize = resourceBean.resourceSize;
        resourceBean.timingDataBean = dataBean;

        resourceBean.netStateSet = true;
    }

    /**
     * 结束请求 拼装span 发送span
     *
     * @param resourceId resource name
     */
    public void endResourceSpan(String resourceId) {
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            Logger.error("ResourceManager", "Build resource span failed, can not get resource by id: %s", resourceId);
            return;
        }
        // If either setter is missing, the method returns without ending the span or removing the
        // entries. A later call can then finish the request once the missing data arrives.
        if (!resourceBean.netStateSet || !resourceBean.contentSet) {
            Logger.error("ResourceManager", "Resource net or content not ready, should not send span, resource by id: %s", resourceId);
            return;
        }
        Logger.debug("ResourceManager", "Stop resource span. resource id: %s", resourceId);
        RumSpan resourceSpan = resourceSpans.get(resourceId);
        if (resourceSpan == null) {
            Logger.error("ResourceManager", "Build resource span failed, can not get resource span by id: %s", resourceId);
            return;
        }

        // Every duration attribute below goes through convertDuration. The other fields are copied
        // as stored on the bean.
        SpanHelper.setAttribute(resourceSpan, "event_type", "resource");
        SpanHelper.setAttribute(resourceSpan, "resource.type", resourceBean.type);
        SpanHelper.setAttribute(resourceSpan, "resource.url", resourceBean.url);
        SpanHelper.setAttribute(resourceSpan, "resource.name", resourceBean.urlPath);
        SpanHelper.setAttribute(resourceSpan, "resource.domain", resourceBean.urlHost);
        SpanHelper.setAttribute(resourceSpan, "url.scheme", CommonUtils.getUrlScheme(resourceBean.url));
        SpanHelper.setAttribute(resourceSpan, "resource.method", resourceBean.resourceMethod);
        SpanHelper.setAttribute(resourceSpan, "resource.message", resourceBean.errorMsg);
        SpanHelper.setAttribute(resourceSpan, "resource.status_code", resourceBean.resourceStatus);
        SpanHelper.setAttribute(resourceSpan, "http.request.header", resourceBean.requestHeader);
        SpanHelper.setAttribute(resourceSpan, "http.response.header", resourceBean.responseHeader);
        SpanHelper.setAttribute(resourceSpan, "http.response.body", resourceBean.responseContentEncoding);
        SpanHelper.setAttribute(resourceSpan, "resource.duration", CommonUtils.convertDuration(resourceBean.resourceLoad));
        SpanHelper.setAttribute(resourceSpan, "http.request.body.size", 0);
        SpanHelper.setAttribute(resourceSpan, "http.response.body.size", resourceBean.responseBodySize);
        SpanHelper.setAttribute(resourceSpan, "resource.size", resourceBean.resourceSize);
        SpanHelper.setAttribute(resourceSpan, "resource.ssl_duration", CommonUtils.convertDuration(resourceBean.resourceSSL));
        SpanHelper.setAttribute(resourceSpan, "resource.first_byte.duration", CommonUtils.convertDuration(resourceBean.resourceFirstByte));
        SpanHelper.setAttribute(resourceSpan, "resource.dns_duration", CommonUtils.convertDuration(resourceBean.resourceDNS));
        SpanHelper.setAttribute(resourceSpan, "resource.conntect_duration", CommonUtils.convertDuration(resourceBean.resourceTCP));
        SpanHelper.setAttribute(resourceSpan, "resource.download_duration", CommonUtils.convertDuration(resourceBean.resourceTrans));
        SpanHelper.setAttribute(resourceSpan, "network.protocol.name", resourceBean.urlProtocol);

        // This is non-null here, because setResourceNetState assigns timingDataBean before it
        // raises netStateSet.
        TimingDataBean timingDataBean = resourceBean.timingDataBean;
        timingDataBean.name = resourceBean.url;
        // Trace headers are read from the request side only.
        Map<String, String> traceHeader = extractTraceHeaders(resourceBean.requestHeaderMap);
        try {
            SpanHelper.setAttribute(resourceSpan, "resource.timing_data", CommonUtils.toJson(timingDataBean.toMap()).toString());
        } catch (JSONException e) {
            Logger.warn("ResourceManager", "Failed to convert timingDataBean to json: %s", e.getMessage());
        }
        // The trace id and trace data are attached only when the request carried at least one
        // trace header. The data is serialized as {"headers": {name: value}}.
        if (traceHeader != null && !traceHeader.isEmpty()) {
            SpanHelper.setAttribute(resourceSpan, "resource.trace_id", resourceSpan.getTraceId());
            Map<String, Object> traceData = new HashMap<>();
            try {
                traceData.put("headers", traceHeader);
                SpanHelper.setAttribute(resourceSpan, "resource.trace_data", CommonUtils.toJson(traceData).toString());
            } catch (JSONException e) {
                Logger.warn("ResourceManager", "Failed to convert traceHeader to json: %s", e.getMessage());
            }
        }
        // Both entries are removed after the span ends, so a second end call for the same id takes
        // the missing-bean branch.
        SpanHelper.endSpan(resourceSpan);
        resourceBeans.remove(resourceId);
        resourceSpans.remove(resourceId);
    }

    /**
     * Key matching is case-sensitive. It picks the exact key "tracestate", any key containing
     * "traceparent", and any key starting with "sw8", and keeps only the first value of each. A
     * null map yields an empty map.
     */
    public final Map<String, String> extractTraceHeaders(Map<String, List<String>> headers) {
        Map<String, String> traceHeaders = new HashMap<>();
        if (headers == null) {
            return traceHeaders;
        }
        for (String key : headers.keySet()) {
            if (key.equals("tracestate") ||
                    key.contains("traceparent") ||
                    key.startsWith("sw8")
            ) {
                traceHeaders.put(key, headers.get(key).get(0));
            }
        }
        return traceHeaders;
    }

    /**
     * The value is lowercased and trimmed, then matched by prefix, so "Text/CSS; charset=utf-8"
     * gives "css". Null, empty or unmatched types such as "application/json" give "api".
     */
    public final String getResourceType(String content_type) {
        if (TextUtils.isEmpty(content_type)) {
            return "api";
        }
        String type = content_type.toLowerCase().trim();
        if (type.startsWith("image/")) {
            return "image";
        }
        if (type.startsWith("text/css")) {
            return "css";
        }
        if (type.startsWith("text/javascript")) {
            return "js";
        }
        if (type.startsWith("application/javascript")) {
            return "js";
        }
        if (type.startsWith("video/") || type.startsWith("audio/")) {
            return "media";
        }
        if (type.startsWith("font/")) {
            return "font";
        }
        return "api";
    }

    /**
     * INSTANCE is built when this class is first used, which happens in getInstance.
     */
    public static class InstanceHolder {
        public static final ResourceManager INSTANCE = new ResourceManager();
    }
}
