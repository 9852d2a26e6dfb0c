/*
 * Tracks each network request, keyed by a resource id, from its start until it is exported as an
 * OpenTelemetry span. startResource stores an empty bean and an open span under the id in two
 * concurrent maps. setTransformContent fills the bean with URL, header, status and error data, and
 * setNetState fills it with connection timings; each sets its own ready flag. stopResource exports
 * only when both flags are set: it copies the bean's fields into span attributes, ends the span
 * and removes both map entries. An id for which stopResource returns early stays in both maps.
 */
package com.tordenix.rum.capture.resource;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.tordenix.rum.core.model.network.TimingDataBean;
import com.tordenix.rum.core.utils.Utils;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;
import com.tordenix.rum.session.SessionManager;

import io.opentelemetry.api.trace.Span;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceManager {


    private static final String TAG = "ResourceManager";

    /**
     * Bean being filled for each started resource id; an entry lives from startResource until a
     * stopResource call that sends the span.
     */
    private final ConcurrentHashMap<String, ResourceBean> resourceBeanMap=new ConcurrentHashMap<>();
    /**
     * Open span for each resource id, keyed the same way as resourceBeanMap and removed together
     * with it.
     */
    private final ConcurrentHashMap<String, Span> resourceSpanMap=new ConcurrentHashMap<>();

    private ResourceManager() {
    }

    /**
     * The JVM initializes Holder only on the first getInstance call, so the single instance is
     * created lazily and exactly once.
     */
    private static class Holder {
        static final ResourceManager INSTANCE = new ResourceManager();
    }
    public static ResourceManager getInstance() {
        return ResourceManager.Holder.INSTANCE;
    }

    /**
     * The span is named after the URL. Starting the same id twice replaces both map entries, so
     * the earlier span is no longer reachable through this class.
     */
    public Span startResource(String resourceId,String url){
        Logger.infof(TAG, "Start resource span, resource id: %s", resourceId);
        ResourceBean bean = new ResourceBean();

        //先放个空的，后续添加数据
        resourceBeanMap.put(resourceId,bean);
        Span resourceSpan = AlibabaCloudOTel.startSpan(url);
        resourceSpanMap.put(resourceId,resourceSpan);
        return resourceSpan;
    }
    /**
     * Does nothing for an id that was never started or is already stopped. If the URL fails to
     * parse, the URL fields stay unset, but headers and status are still copied and contentSet
     * still becomes true.
     */
    public void setTransformContent( String resourceId,ResourceParams resourceParams){
        Logger.infof(TAG, "Start resource span. set transform content, resource id: %s", resourceId);
        ResourceBean resourceBean = resourceBeanMap.get(resourceId);

        if (resourceBean == null) {
            Logger.infof(TAG, "resource id: %s is empty, need not set transform content", resourceId);
            return;
        }

        try {
            URL url = Utils.parseFromUrl(resourceParams.url);
            resourceBean.url = resourceParams.url;
            resourceBean.urlHost = url.getHost();
            resourceBean.urlPath = url.getPath();
            resourceBean.urlProtocol = url.getProtocol();
            resourceBean.urlProtocolVersion = resourceParams.protocolVersion;
        } catch (MalformedURLException | URISyntaxException e) {
            Logger.warnf(TAG, "parse from url failed. err: %s", e.getMessage());
        }
        resourceBean.requestHeader = resourceParams.requestHeader;
        resourceBean.responseHeader = resourceParams.responseHeader;
        resourceBean.requestHeaderMap = resourceParams.requestHeaderMap;

        resourceBean.responseHeaderMap = resourceParams.responseHeaderMap;
        resourceBean.responseContentType = resourceParams.responseContentType;
        resourceBean.responseConnection =  resourceParams.responseConnection;
        resourceBean.resourceMethod =  resourceParams.resourceMethod;
        resourceBean.responseContentEncoding =  resourceParams.responseContentEncoding;
        // The resource type is the response content type just copied above, not a separate value
        // from the params.
        resourceBean.resourceType = resourceBean.responseContentType;
        resourceBean.resourceStatus = resourceParams.resourceStatus;
        resourceBean.resourceSize = resourceParams.responseContentLength;
        // Status 400 or above stores the response body as the error stack, or an empty string if
        // the body is null. Status 0 copies the request error stack and message, but only when
        // that stack is non-empty. For example, 404 gives the body, 0 with a stack gives stack and
        // message, and 200 gives neither.
        if (resourceBean.resourceStatus >=  400){
            resourceBean.errorStack = resourceParams.responseBody == null ? "" : resourceParams.responseBody;
        }else if(resourceBean.resourceStatus == 0 && !Utils.isNullOrEmpty(resourceParams.requestErrorStack)){
            resourceBean.errorStack = resourceParams.requestErrorStack;
            resourceBean.errorMsg = resourceParams.requestErrorMsg;
        }

        // One of the two flags stopResource requires before it sends the span.
        resourceBean.contentSet = true;
    }
    /**
     * Does nothing for an unknown id, and sets the second flag stopResource requires.
     */
    public void setNetState( String resourceId,NetStatusBean netStatusBean){
        Logger.infof(TAG, "Start resource span. set net state, resource id: %s", resourceId);
        ResourceBean resourceBean = resourceBeanMap.get(resourceId);
        if (resourceBean == null) {
            Logger.infof(TAG, "resource id: %s is empty, need not set net state", resourceId);
            return;
        }

        resourceBean.resourceDNS = netStatusBean.getDNSTime();
        resourceBean.resourceSSL = netStatusBean.getSSLTime();
        resourceBean.resourceTCP = netStatusBean.getTcpTime();
        resourceBean.resourceTrans = netStatusBean.getResponseTime();
        resourceBean.resourceTTFB = netStatusBean.getTTFB();
        long resourceLoad = netStatusBean.getHoleRequestTime();
        // Prefers the whole-request time, and falls back to the bean's endTime minus startTime
        // when that time is zero or negative.
        resourceBean.resourceLoad = resourceLoad > 0 ? resourceLoad : resourceBean.endTime - resourceBean.startTime;
        resourceBean.resourceFirstByte = netStatusBean.getFirstByteTime();
        resourceBean.resourceHostIP =  netStatusBean.resourceHostIP;
        resourceBean.resourceHostPort=  netStatusBean.requestPort;

        // Reuses an existing timing bean, so a repeated call overwrites its fields instead of
        // replacing it.
        TimingDataBean timingDataBean = resourceBean.timingDataBean;
        if (timingDataBean == null) {
            timingDataBean = new TimingDataBean();
        }
        timingDataBean.entryType = "resource";
        // Times are scaled down by 1000 before going into the timing data; for example, 2500000
        // becomes 2500.
        timingDataBean.startTime = netStatusBean.requestStartTime / 1000;
        timingDataBean.duration = netStatusBean.getHoleRequestTime() / 1000;
        timingDataBean.fetchStart = netStatusBean.fetchStartTime / 1000;
        // Takes the response content length only if setTransformContent has already run for this
        // id.
        timingDataBean.decodedBodySize = resourceBean.resourceSize;
        resourceBean.timingDataBean = timingDataBean;

        resourceBean.netStateSet = true;
    }
    /**
     * Requires that startResource, setTransformContent and setNetState have all run for the id.
     * Each early return leaves the bean and span in the maps.
     */
    public void stopResource(String resourceId){
        ResourceBean resourceBean = resourceBeanMap.get(resourceId);
        if (resourceBean == null){
            Logger.warnf(TAG, "Build resource span failed, can not get resource by id: %s", resourceId);
            return;
        }
        if (!resourceBean.netStateSet || !resourceBean.contentSet){
            Logger.warnf(TAG, "Resource net or content not ready, should not send span, resource by id: %s", resourceId);
            return;
        }
        Logger.infof(TAG, "Stop resource span. resource id: %s", resourceId);

        // The session id is read when the span is sent, not when the request started.
        String sessionId = SessionManager.getSessionId();
        Span resourceSpan = resourceSpanMap.get(resourceId);
        if (resourceSpan == null) {
            Logger.warnf(TAG, "Build resource span failed, can not get resource span by id: %s", resourceId);
            return;
        }

        AlibabaCloudOTel.addAttributes(resourceSpan,"session.id", sessionId);
        AlibabaCloudOTel.addAttributes(resourceSpan, "alr.event", "resource");

        AlibabaCloudOTel.addAttributes(resourceSpan,"resource.type", "api");
        AlibabaCloudOTel.addAttributes(resourceSpan,"url.full", resourceBean.url);
        //核心概念路径就是相对地址 query即后边的参数
        AlibabaCloudOTel.addAttributes(resourceSpan,"url.query", resourceBean.urlPath);
        AlibabaCloudOTel.addAttributes(resourceSpan,"url.host", resourceBean.urlHost);
        AlibabaCloudOTel.addAttributes(resourceSpan,"url.scheme", Utils.getSchemeFromUrl(resourceBean.url));
        AlibabaCloudOTel.addAttributes(resourceSpan,"http.request.method", resourceBean.resourceMethod);

        AlibabaCloudOTel.addAttributes(resourceSpan,"error.type", resourceBean.errorMsg);
        AlibabaCloudOTel.addAttributes(resourceSpan,"http.response.status_code", resourceBean.resourceStatus);

        AlibabaCloudOTel.addAttributes(resourceSpan,"http.request.header", resourceBean.requestHeader);
        AlibabaCloudOTel.addAttributes(resourceSpan,"http.response.header", resourceBean.responseHeader);
        AlibabaCloudOTel.addAttributes(resourceSpan,"http.response.body", resourceBean.responseContentEncoding);
        // Durations are divided by 1000, the same scaling setNetState applies to the timing data.
        AlibabaCloudOTel.addAttributes(resourceSpan,"http.client.request.duration",  resourceBean.resourceLoad / 1000);

        AlibabaCloudOTel.addAttributes(resourceSpan,"server.address", resourceBean.resourceHostIP);
        AlibabaCloudOTel.addAttributes(resourceSpan,"server.port", resourceBean.resourceHostPort);


        AlibabaCloudOTel.addAttributes(resourceSpan,"http.request.size", resourceBean.resourceSize);
        AlibabaCloudOTel.addAttributes(resourceSpan,"dns.lookup.duration", resourceBean.resourceDNS / 1000);
        AlibabaCloudOTel.addAttributes(resourceSpan,"network.connect.duration", resourceBean.resourceTCP / 1000);
        AlibabaCloudOTel.addAttributes(resourceSpan,"http.client.response.duration", resourceBean.resourceTrans / 1000);
        AlibabaCloudOTel.addAttributes(resourceSpan,"network.protocol.name", resourceBean.urlProtocol);

        // timing data
        TimingDataBean timingDataBean = resourceBean.timingDataBean;
        // timingDataBean cannot be null here, because netStateSet is only true after setNetState
        // has assigned it.
        timingDataBean.name = resourceBean.url;



        // Only trace-propagation headers from the request are copied; the response trace header is
        // written as an empty string.
        Map<String, String> traceHeader = this.getTraceHeader(resourceBean.requestHeaderMap);
        AlibabaCloudOTel.addAttributes(resourceSpan, "resource.timing_data", JSON.toJSONString(timingDataBean));
        AlibabaCloudOTel.addAttributes(resourceSpan,"resource.trace_id", resourceSpan.getSpanContext().getTraceId());
        AlibabaCloudOTel.addAttributes(resourceSpan,"resource.request.trace.header", JSON.toJSONString(traceHeader));
        AlibabaCloudOTel.addAttributes(resourceSpan,"resource.response.trace.header", "");


        // Common attributes are added last, just before the span ends; the span is ended before
        // both map entries are removed.
        AlibabaCloudOTel.addCommonAttributes(resourceSpan);
        AlibabaCloudOTel.endSpan(resourceSpan);
        resourceBeanMap.remove(resourceId);
        resourceSpanMap.remove(resourceId);
    }

    /**
     * Keeps a request header only if its key equals "tracestate", contains "traceparent" or starts
     * with "sw8", matching case-sensitively, and stores the first value of each. A null map gives
     * an empty result. For example, {traceparent:[v], Accept:[x]} gives {traceparent:v}.
     */
    private Map<String, String> getTraceHeader(Map<String, List<String>> requestHeaderMap) {
        Map<String, String> traceHeader = new HashMap<>();
        if (requestHeaderMap == null) {
            return traceHeader;
        }

        for (String key : requestHeaderMap.keySet()) {
            if (key.equals("tracestate") || key.contains("traceparent") || key.startsWith("sw8")) {
                traceHeader.put(key, requestHeaderMap.get(key).get(0));
            }


        }
        return traceHeader;
    }

}
