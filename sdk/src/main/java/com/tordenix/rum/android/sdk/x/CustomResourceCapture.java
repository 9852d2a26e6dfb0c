/*
 * Reports a caller-described network resource as a span plus a ResourceBean through the shared
 * ResourceManager, gated by a static enabled flag. onInstall and onUninstall on a capture instance
 * set that flag, and the static report methods read it. reportCustomResource delegates to the
 * attributes variant, which validates its arguments and calls captureResource inside a catch-all.
 * captureResource starts a span under a fresh id, copies the trace context and measurements onto
 * the span and the bean, stores the bean, then stops the span.
 */
package com.tordenix.rum.android.sdk.x;

import android.net.Uri;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.resource.ResourceManager;
import com.tordenix.rum.capture.resource.customResource.Measuring;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceHeaderWriter;
import com.tordenix.rum.core.model.network.ResourceBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomResourceCapture extends BaseCaptureService {

    public static final String TAG = "CaptureCustomResourceService";

    public static CustomResourceCapture create(@NotNull SdkConfig config, @NotNull OtelTracer tracer) {
        return new CustomResourceCapture(config, tracer);
    }

    /**
     * Static, so it is shared by every instance and by the static report methods; volatile, so a
     * report on any thread sees the latest install or uninstall without taking the lock.
     */
    public static volatile boolean enabled = false;

    /**
     * Per-instance lock held only around writes of the flag; readers never take it.
     */
    public final ReentrantLock lock = new ReentrantLock();

    public CustomResourceCapture(SdkConfig config, OtelTracer tracer) {
        super(config, tracer);
    }

    public static Boolean isFeatureEnabled() {
        return enabled;
    }

    /**
     * Report Custom trace resource.
     *
     * @param type        custom resource type
     * @param url         custom resource url
     * @param method      custom resource request method
     * @param errorMsg    custom error msg
     * @param statusCode  http status code
     * @param wasSuccess  pick your own definition of Success!
     * @param resourceOwn Custom resource ownership
     * @param spanContext span context
     * @param measuring   measured durations and size of the resource
     */
    public static void reportCustomResource(@Nullable String type, @Nullable String url, @Nullable String method, int statusCode, String errorMsg, boolean wasSuccess, String resourceOwn, TraceContext spanContext, Measuring measuring) {
        // Same as the attributes variant with no attributes, so the span is started with a null
        // attribute map.
        reportCustomResourceWithAttributes(type, url, method, statusCode, errorMsg, wasSuccess, resourceOwn, spanContext, measuring, null);
    }

    /**
     * Report Custom trace resource with attributes.
     *
     * @param type        custom resource type
     * @param url         custom resource url
     * @param method      custom resource request method
     * @param statusCode  http status code
     * @param errorMsg    custom error msg
     * @param wasSuccess  pick your own definition of Success!
     * @param resourceOwn Custom resource ownership
     * @param spanContext span context
     * @param measuring   measured durations and size of the resource
     * @param attributes  additional attributes/custom fields (optional)
     */
    public static void reportCustomResourceWithAttributes(
            @Nullable String type,
            @Nullable String url,
            @Nullable String method,
            int statusCode,
            String errorMsg,
            boolean wasSuccess,
            String resourceOwn,
            TraceContext spanContext,
            Measuring measuring,
            @Nullable Map<String, Object> attributes
    ) {

        // The checks run in this order, and the first failure logs and returns without reporting:
        // feature disabled, url null or empty, type null, method null, measuring null; errorMsg,
        // resourceOwn and spanContext are not checked and may be null.
        if (!isFeatureEnabled()) {
            RumLogger.info("AlibabaCloudRUM", "<reportCustomResource> feature is disabled");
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

        // Any Throwable from capturing is logged as a warning with its message and never reaches
        // the caller.
        try {
            captureResource(type, url, method, statusCode, errorMsg, wasSuccess, resourceOwn, spanContext, measuring, attributes);
        } catch (Throwable e) {
            RumLogger.warning(TAG, "<reportCustomResource> failed: %s", e.getMessage());
        }

    }

    /**
     * Rechecks the flag because this method is public and can be called directly, skipping the
     * argument checks; the recheck also catches an uninstall that lands between validation and
     * capture.
     */
    public static void captureResource(
            @NotNull String type, @NotNull String url,
            String method, int statusCode, String errorMsg,
            boolean wasSuccess, String resourceOwn, TraceContext spanContext,
            @NotNull Measuring measuring, @Nullable Map<String, Object> attributes) {

        if (!isFeatureEnabled()) {
            return;
        }

        // A fresh random id per call keys both the span and the bean in the resource manager, so
        // two reports of the same url stay separate.
        String resourceId = Utils.randomUuid();
        ResourceManager resourceManager = ResourceManager.Holder.INSTANCE;
        ResourceBean resourceBean = new ResourceBean();
        TraceSpan span = resourceManager.startSpanWithAttributes(resourceId, url, attributes);
        // Without a span nothing is recorded, because the bean is filled and stored only after
        // this point.
        if (span == null) {
            RumLogger.warning(TAG, "<reportCustomResource> failed to create resource span");
            return;
        }


        // trace context headers
        if (spanContext != null && spanContext.getTraceId() != null && spanContext.getSpanId() != null) {
            // Headers and ids are applied only when the context and both its trace id and span id
            // are non-null; the span then takes the caller's ids, and the generated headers are
            // kept both as a string and as a multi-value map.
            Map<String, String> header = TraceHeaderWriter.generateHeaders(spanContext);
            Map<String, List<String>> headerMap = Utils.toMultiValueMap(header);
            resourceBean.requestHeader = header.toString();
            resourceBean.requestHeaderMap = headerMap;
            span.setSpanId(spanContext.getSpanId());
            span.setTraceId(spanContext.getTraceId());
        }
        //通用业务测量数据
        span.put("resource.success", wasSuccess ? 1 : 0);
        // Non-positive redirect durations become 0; unlike the bean durations below, this value is
        // stored without scaling.
        span.put("resource.redirect_duration", measuring.getRedirectDuration() > 0 ? measuring.getRedirectDuration() : 0L);

        span.put("resource.provider_type", resourceOwn);

        resourceBean.url = url;
        // parse url
        try {
            // Host, path and scheme come from the parsed Uri and may be null, e.g. for a url
            // without a scheme; a parse exception is logged and the remaining fields are still
            // filled.
            Uri uri = Uri.parse(url);
            resourceBean.urlHost = uri.getHost();
            resourceBean.urlPath = uri.getEncodedPath();
            resourceBean.urlProtocol = uri.getScheme();
        } catch (Exception e) {
            RumLogger.warning(TAG, "parse from url failed. err: %s", e.getMessage());
        }
        // other fields
        resourceBean.resourceMethod = method;
        resourceBean.errorMsg = errorMsg;
        resourceBean.resourceStatus = statusCode;
        resourceBean.resourceType = type;
        resourceBean.success = wasSuccess ? 1 : 0;

        // Size is clamped at 0 like the durations but is not scaled.
        resourceBean.resourceSize = measuring.getSize() > 0 ? measuring.getSize() : 0L;
        // Each duration is clamped at 0 and multiplied by one million as a long, e.g. a measured
        // 25 is stored as 25000000, while 0 or -3 is stored as 0.
        resourceBean.resourceLoad = measuring.getDuration() > 0 ? measuring.getDuration() * 1000L * 1000L : 0L;
        resourceBean.resourceDNS = measuring.getDnsDuration() > 0 ? measuring.getDnsDuration() * 1000L * 1000L : 0L;
        resourceBean.resourceSSL = measuring.getSslDuration() > 0 ? measuring.getSslDuration() * 1000L * 1000L : 0L;
        resourceBean.resourceConnect = measuring.getConnectDuration() > 0 ? measuring.getConnectDuration() * 1000L * 1000L : 0L;
        resourceBean.resourceFirstByte = measuring.getFirstByteDuration() > 0 ? measuring.getFirstByteDuration() * 1000L * 1000L : 0L;
        resourceBean.resourceTrans = measuring.getDownloadDuration() > 0 ? measuring.getDownloadDuration() * 1000L * 1000L : 0L;

        resourceBean.contentSet = true;
        resourceBean.netStateSet = true;

        // The bean is stored under the span's id before the span is stopped with that same id.
        resourceManager.putResourceBean(resourceId, resourceBean);
        resourceManager.stopSpan(resourceId);
    }

    /**
     * Sets the static flag, so once any instance installs, reports from anywhere are accepted.
     */
    @Override
    public void onInstall(CaptureConfig captureConfig) {
        RumLogger.debug(TAG, "start install");
        lock.lock();
        try {
            enabled = true;
        } finally {
            lock.unlock();
        }
        RumLogger.debug(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        // Clears the shared flag; later reports log that the feature is disabled and return.
        RumLogger.debug(TAG, "start uninstall");
        lock.lock();
        try {
            enabled = false;
        } finally {
            lock.unlock();
        }
        RumLogger.debug(TAG, "end uninstall");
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
