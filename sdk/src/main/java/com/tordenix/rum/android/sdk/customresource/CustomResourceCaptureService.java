/*
 * Turns a caller-reported network resource and its measurements into a resource span and a
 * ResourceBean, and lets the capture framework switch that reporting on and off. The static
 * reportCustomResource checks the shared enabled flag and its required arguments, then starts a
 * span in the ResourceManager singleton under a fresh random key. It fills span attributes and
 * bean fields, then stores the bean and finishes the span under that same key. onInstall and
 * onUninstall only flip the static flag, which starts out true, so reports are accepted even
 * before any install.
 */
package com.tordenix.rum.android.sdk.customresource;

import android.net.Uri;

import com.tordenix.rum.android.sdk.a1.CommonUtils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.trace.Span;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OTelExporter;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.capture.resource.customResource.Measuring;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceHeaderWriter;
import com.tordenix.rum.core.model.network.ResourceBean;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CustomResourceCaptureService extends BaseCaptureService {
    public static final String TAG = "CaptureCustomResourceService";
    /**
     * Static, so every instance shares it, and the static report path reads it without taking the
     * lock; volatile makes a flip from onInstall or onUninstall visible to reporting threads.
     */
    public volatile static boolean enabled = true;
    public final ReentrantLock lock = new ReentrantLock();

    public CustomResourceCaptureService(SdkConfig rumSdkConfig, OTelExporter exporter) {
        super(rumSdkConfig, exporter);
    }

    public static CustomResourceCaptureService create(SdkConfig rumSdkConfig, OTelExporter exporter) {
        return new CustomResourceCaptureService(rumSdkConfig, exporter);
    }

    public static Boolean isFeatureEnabled() {
        return enabled;
    }

    /**
     * Arguments are checked in this order: flag, url, type, method, measuring. The first failure
     * logs and returns with nothing recorded; errorMessage, providerType and traceContext may be
     * null.
     */
    public static void reportCustomResource(String type, String url, String method, int statusCode, String errorMessage, boolean isSuccess, String providerType, TraceContext traceContext, Measuring measuring) {
        if (!isFeatureEnabled()) {
            RumLogger.debug("AlibabaCloudRUM", "<reportCustomResource> feature is disabled");
            return;
        }
        if (url == null || url.isEmpty()) {
            RumLogger.error("AlibabaCloudRUM", "<reportCustomResource> url is invalid");
            return;
        }
        if (type == null) {
            RumLogger.error("AlibabaCloudRUM", "<reportCustomResource> type is null");
            return;
        }
        if (method == null) {
            RumLogger.error("AlibabaCloudRUM", "<reportCustomResource> method is null");
            return;
        }
        if (measuring == null) {
            RumLogger.error("AlibabaCloudRUM", "<reportCustomResource> measuring is null");
            return;
        }

        // The same random id is the key for the span start, the stored bean and the finish of this
        // one report.
        String threadId = CommonUtils.randomUuid();
        ResourceBean bean = new ResourceBean();
        Span span = ResourceManager.Holder.INSTANCE.startResourceSpan(threadId, url);

        // Headers and ids come from the trace context only when both the trace id and the span id
        // are present; otherwise the span keeps the ids startResourceSpan gave it and the bean
        // gets no request headers.
        if (traceContext != null && traceContext.getTraceId() != null && traceContext.getSpanId() != null) {
            Map headerMap = TraceHeaderWriter.generateHeaders(traceContext);
            Map multiValueHeaders = CommonUtils.toMultiValueMap(headerMap);

            bean.requestHeader = headerMap.toString();
            bean.requestHeaderMap = multiValueHeaders;

            span.setSpanId(traceContext.getSpanId());
            span.setTraceId(traceContext.getTraceId());
        }

        span.setAttribute("resource.success", isSuccess ? 1 : 0);
        // Non-positive measurements are stored as 0, so a redirect duration of -5 becomes 0; size
        // and every duration below use the same clamp.
        span.setAttribute("resource.redirect_duration", measuring.getRedirectDuration() > 0 ? measuring.getRedirectDuration() : 0L);
        span.setAttribute("resource.provider_type", providerType);

        bean.url = url;
        // A parse failure is logged and leaves host, path and protocol unset, while bean.url still
        // holds the raw string.
        try {
            Uri uri = Uri.parse(url);

            bean.urlHost = uri.getHost();
            bean.urlPath = uri.getEncodedPath();
            bean.urlProtocol = uri.getScheme();

        } catch (Exception e) {
            RumLogger.warning(TAG, "parse from url failed. err: %s", e.getMessage());
        }

        bean.resourceMethod = method;
        bean.errorMsg = errorMessage;
        bean.resourceStatus = statusCode;
        bean.resourceType = type;
        bean.resourceSize = measuring.getSize() > 0 ? measuring.getSize() : 0L;

        // Durations are multiplied by 1,000,000 before being stored
        bean.resourceLoad = measuring.getDuration() > 0 ? measuring.getDuration() * 1000 * 1000 : 0L;
        // For example, a DNS duration of 12 is stored as 12,000,000, while 0 or a negative value
        // stays 0L.
        bean.resourceDNS = measuring.getDnsDuration() > 0 ? measuring.getDnsDuration() * 1000 * 1000 : 0L;
        bean.resourceSSL = measuring.getSslDuration() > 0 ? measuring.getSslDuration() * 1000 * 1000 : 0L;
        bean.resourceConnect = measuring.getConnectDuration() > 0 ? measuring.getConnectDuration() * 1000 * 1000 : 0L;
        bean.resourceFirstByte = measuring.getFirstByteDuration() > 0 ? measuring.getFirstByteDuration() * 1000 * 1000 : 0L;
        bean.resourceTrans = measuring.getDownloadDuration() > 0 ? measuring.getDownloadDuration() * 1000 * 1000 : 0L;
        bean.contentSet = true;
        bean.netStateSet = true;

        // The bean is stored before the span is finished, both under the same key, so it is
        // already in place when finishResourceSpan runs for that key.
        ResourceManager.Holder.INSTANCE.putResourceBean(threadId, bean);
        ResourceManager.Holder.INSTANCE.finishResourceSpan(threadId);

    }

    /**
     * Because the flag is static, installing any instance re-enables reporting for all callers.
     */
    @Override
    public void onInstall(CaptureConfig captureOptions) {
        RumLogger.verbose(TAG, "start install");
        lock.lock();
        try {
            enabled = true;
        } finally {
            lock.unlock();
        }
        RumLogger.verbose(TAG, "end install");
    }
    /**
     * Disabling is global as well: after this, every reportCustomResource call returns early until
     * some instance is installed again.
     */
    @Override
    public void onUninstall(CaptureConfig captureOptions) {
        RumLogger.verbose(TAG, "start uninstall");
        lock.lock();
        try {
            enabled = false;
        } finally {
            lock.unlock();
        }
        RumLogger.verbose(TAG, "end uninstall");
    }

    @Override
    public String captureName() {
        return "customResource";
    }

    @Override
    public String captureType() {
        return "network";
    }
}
