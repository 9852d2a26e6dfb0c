/*
 * Builds the shared device, app and session attributes once at init, then creates trace spans
 * carrying them and exports finished spans. Creating methods enrich the caller's attribute map
 * with session, view, user, network and context values (keeping any the caller already set) and
 * copy the map onto a new span; when a span ends, `finalizeSpan` settles its sampling flag and
 * snapshots its attributes. It then hands the snapshot to a single background thread, which
 * registers the span and, if it is sampled, writes it as a log through the static producer client.
 * `init` must run before spans can reach the producer, since the client stays null until then. The
 * shared attribute map, client and instance are all static, so they are shared across instances.
 */
package com.tordenix.rum.android.sdk.otel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.holder.ComponentHolder;
import com.tordenix.rum.android.sdk.appcontext.AppContextHelper;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.g.TextBuilders;
import com.tordenix.rum.android.sdk.model.ClientInfo;
import com.tordenix.rum.android.sdk.model.NetworkMetrics;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.trace.SpanRegistry;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.context.AppContext;
import com.tordenix.rum.android.sdk.timing.SpanHolder;
import com.tordenix.rum.android.sdk.y0.ViewTracker;
import com.tordenix.rum.android.sdk.z0.NetworkMonitor;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.producer.Log;
import com.tordenix.rum.producer.LogProducerClient;
import com.tordenix.rum.producer.LogProducerConfig;
import com.tordenix.rum.producer.LogProducerException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.TestOnly;

/**
 * Core class for handling Open Telemetry (OTel) tracing.
 * This class builds the common span attributes, creates trace spans
 * and exports spans at the end of their lifecycle through the log producer client.
 * The most recently created instance is kept as the shared instance.
 */
public class OtelTracer {
    public static final String TAG = "AlibabaCloudOTel";

    /**
     * Sent both as the `_v` span attribute and as the `version` query parameter of the upload URL.
     */
    public static String SDK_VERSION = "2.2.9";

    /**
     * Set by the constructor to the most recently built tracer, so it is null until one is
     * constructed.
     */
    public static OtelTracer INSTANCE = null;

    /**
     * Stays null until `init` or `initForTest` assigns it, and `exportSpan` skips producer export
     * while it is null.
     */
    public static LogProducerClient logProducerClient = null;


    /**
     * Common attributes filled by `buildAttributes` and passed to every span made by `newSpan`; a
     * later `buildAttributes` call overwrites keys in place.
     */
    public static Map<String, Object> attributes = new HashMap<>();

    synchronized public static OtelTracer getInstance() {

       return OtelTracer.INSTANCE;
    }

    public OtelTracer() {

        OtelTracer.INSTANCE = this;
    }

    /**
     * Shared guard for the typed setters: true only when the span, key and value are all non-null,
     * so a null in any of them makes the setter a no-op.
     */
    public static boolean canSetAttribute(TraceSpan span, String key, Object value) {
        return span != null && key != null && value != null;
    }

    /**
     * Passes the shared static attribute map and the span name to the `TraceSpan` constructor.
     */
    public static TraceSpan newSpan(String name) {
        return new TraceSpan(attributes, name);
    }


    /**
     * Single daemon thread that exports finalized spans.
     */
    public static final ExecutorService finalizationExecutor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "rum-otel-finalization");
                // A daemon thread does not keep the process alive, so exports still queued at exit
                // may be dropped; one thread also means exports run in submission order.
                thread.setDaemon(true);
                return thread;
            });

    /**
     * for otel, asynchronous log sending
     */
    public static void finalizeSpan(TraceSpan span) {
        if (span == null) {
            return;
        }
        Map<String, Object> attrs = span.getAttributes();
        if (attrs == null) {
            return;
        }

        // A sampling flag the caller already set wins; otherwise the sampling rules decide once,
        // here on the caller's thread, before the snapshot below is taken.
        if (!attrs.containsKey("rum.sampled")) {
            span.put("rum.sampled", shouldExport(attrs));
        }

        span.flush();

        // Snapshot taken after `flush` so the background export sees a fixed copy that later
        // changes to the span's own map do not affect.
        final Map<String, Object> spanAttrs = new HashMap<>(span.getAttributes());

        // Fills in session, view, user and network values missing from the snapshot while still on
        // the calling thread, where the current view and session are known.
        enrichSpanAttributes(spanAttrs);

        // 导出放到后台线程执行
        finalizationExecutor.execute(() -> {
            exportSpan(span, spanAttrs);
        });
    }

    public static void exportSpan(TraceSpan span, Map<String, Object> attrs) {

        // On the export thread context is added without the main-thread readiness check that
        // `enrichSpanAttributes` applies.
        addContextAttribute(attrs);

        // Writes the enriched snapshot back onto the span so the registered span and the debug
        // output carry the same values as the exported log.
        copyAttributes(span, attrs);

        // Debug logging and registration are each wrapped separately so that a failure in either
        // still lets the producer export below run.
        try {
            RumLogger.debug(TAG, span.toString());
        }catch (Throwable t) {
            RumLogger.error(TAG, "Failed to log span: %s", t.getMessage());
        }

        try {
            SpanRegistry.register(span);
        }catch (Throwable t) {
            RumLogger.error(TAG, "Failed to export span to testing exporter: %s", t.getMessage());
        }

        // Only sampled spans reach the producer, and only once a client exists; unsampled spans
        // are still logged and registered.
        if (isSampledAttributes(attrs) && logProducerClient != null) {
            try {
                Log log = new Log();
                fillLog(log, attrs);
                logProducerClient.addLog(log);
            } catch (Throwable t) {
                RumLogger.error(TAG, "Failed to add log for span finalization: %s", t.getMessage());
            }
        }
    }

    /**
     * Null-safe wrapper that applies the attribute-level sampling test to a span's own map.
     */
    public static boolean isSampled(TraceSpan span) {
        return span != null && span.getAttributes() != null && isSampledAttributes(span.getAttributes());
    }


    /**
     * A span counts as sampled only if it has a non-empty `session.id` ending in `-01` and a
     * Boolean `rum.sampled` that is true. For example, session `abc-01` with `rum.sampled` true
     * gives true, `abc-00` gives false, and a missing session id gives false.
     */
    public static boolean isSampledAttributes(Map<String, Object> attrs) {
        if (attrs == null) {
            return false;
        }
        if (attrs.containsKey("session.id")) {
            String sessionId = (String) attrs.get("session.id");
            if(TextUtils.isEmpty(sessionId)){
                return false;
            }

            // sampled in session id
            if (!sessionId.endsWith("-01")) {
                return false;
            }

            if (attrs.containsKey("rum.sampled")) {
                Object sampled = attrs.get("rum.sampled");
                // A non-Boolean `rum.sampled`, such as the string "true", is not accepted and
                // falls through to false.
                if (sampled instanceof Boolean) {
                    return (Boolean) sampled;
                }
            }
        }
      return false;
    }



    public static void setStringAttribute(TraceSpan span, String key, String value) {
        if (!canSetAttribute(span, key, value)) {
            return;
        }

        // truncate overly long values
        if (value.length() > 1024000) {
            value = value.substring(0, 1024000);
        }
        span.put(key, value);
    }

    /**
     * Same null guard as the string setter, with no size limit; the Long and Integer setters below
     * follow the same pattern.
     */
    public static void setBooleanAttribute(TraceSpan span, String key, Boolean value) {
        if (!canSetAttribute(span, key, value)) {
            return;
        }
        span.put(key, value);
    }

    public static void setLongAttribute(TraceSpan span, String key, Long value) {
        if (!canSetAttribute(span, key, value)) {
            return;
        }
        span.put(key, value);
    }

    public static void setIntegerAttribute(TraceSpan span, String key, Integer value) {
        if (!canSetAttribute(span, key, value)) {
            return;
        }
        span.put(key, value);
    }


    /**
     * Configuration passed to `init`; `buildUploadUrl` reads it, so it must be set before that
     * call.
     */
    public SdkConfig config;

    /**
     * Fills the static attribute map from the config, device hardware and system info, then
     * returns that same shared map rather than a copy.
     */
    public final Map<String, Object> buildAttributes(SdkConfig config) {
        attributes.put("app.version", config.getAppVersion());
        attributes.put("app.channel", config.getAppChannel());
        attributes.put("app.type", config.getAppType());
        attributes.put("app.package", config.getAppPackage());
        attributes.put("app.env", config.getAppEnv());

        attributes.put("workspace", config.getWorkspace());
        attributes.put("service_id", config.getServiceId());

        attributes.put("_v", SDK_VERSION);
        attributes.put("alr.protocol.version", "0.1.0-2025011401");


        SpanHolder holder = ComponentHolder.component;
        // The utilization values are written only when the holder and both of its parts are
        // present; otherwise these keys keep whatever an earlier call left.
        if (holder != null && holder.getSpan() != null && holder.getInterval() != null) {
            attributes.put("system.cpu.utilization", holder.getSpan().start);
            attributes.put("process.cpu.utilization", holder.getSpan().end);
            attributes.put("system.memory.utilization", holder.getInterval().getStart());
            attributes.put("process.memory.utilization", holder.getInterval().end);
        }



        DeviceInfo deviceInfo = DeviceInfo.getInstance(config.getContext());
        ClientInfo clientInfo = deviceInfo.getHardwareInfo();

        String deviceId;
        // A non-empty device id from the config overrides the hardware id; the chosen id is also
        // stored back into the global config holder below.
        if(TextUtils.isEmpty(config.getDeviceId())){
            deviceId = clientInfo.getDeviceId();
        }else{
            deviceId = config.getDeviceId();
        }

        attributes.put("device.id", deviceId);


        attributes.put("device.brand", clientInfo.getBrand());
        attributes.put("device.model", clientInfo.getModel());
        attributes.put("device.name", clientInfo.getName());
        attributes.put("device.arch", clientInfo.getArch());
        attributes.put("device.sr", clientInfo.getScreenResolution());

        attributes.put("device.type", "mobile");


        SdkConfig.AppConfigHolder.getInstance().setDeviceId(deviceId);
        NetworkMetrics info = deviceInfo.getSystemInfo();

        attributes.put("os.build_id", info.getBuildId());
        attributes.put("os.description", info.getDescription());
        attributes.put("os.type", info.getType());
        attributes.put("os.version", info.getVersion());
        attributes.put("os.container", config.getAppFramework());
        attributes.put("os.container_version", config.getAppVersion());
        attributes.put("android.os.api_level", info.getApiLevel());

        attributes.put("system.uptime", info.getUptime());
        attributes.put("system.language", info.getLanguage());


        attributes.put("os.user_agent", "");

        attributes.put("signal.strength", info.getSignalStrength());

        // Each optional system limit is added only when non-null, so a null value leaves the key
        // absent or as set by an earlier call.
        if(info.getMemoryLimit() != null) {
            attributes.put("system.memory.limit", info.getMemoryLimit());
        }
        if(info.getDiskLimit() != null) {
            attributes.put("system.disk.limit", info.getDiskLimit());
        }
        if(info.getBattery() != null) {
            attributes.put("system.battery", info.getBattery());
        }


        // The preferences file is named after the global config's service id plus `_rum`, e.g.
        // service id `svc` gives `svc_rum`, and this holder's context must be non-null here.
        Context context = SdkConfig.AppConfigHolder.getInstance().getContext();
        SharedPreferences rumPrefs = context.getSharedPreferences(
                        SdkConfig.AppConfigHolder.getInstance().getServiceId() + "_rum",
                        Context.MODE_PRIVATE
                );


        if (rumPrefs != null) {
            SharedPreferences.Editor editor = rumPrefs.edit();
            editor.putString("user.id", SdkConfig.AppConfigHolder.getInstance().getUserId());
            // `apply` writes the user id asynchronously, so the write is not finished when this
            // method returns.
            editor.apply();
        }

        return attributes;
    }





    /**
     * Builds the upload endpoint from the config host and a fixed path, with device id and SDK
     * version as query parameters. Workspace and service id are appended only when non-empty. The
     * device id comes from hardware info, not the config override.
     */
    public final String buildUploadUrl() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(config.getContext());

        String uploadUrl = String.format("https://%s%s?deviceId=%s&version=%s",
                config.getHost(),
                "/rum/mobile/upload",
                deviceInfo.getHardwareInfo().getDeviceId(),
                SDK_VERSION);

        if (!TextUtils.isEmpty(config.getWorkspace())) {
            uploadUrl += "&workspace=" + config.getWorkspace();
        }

        // 添加service_id
        if (!TextUtils.isEmpty(config.getServiceId())) {
            uploadUrl += "&service_id=" + config.getServiceId();
        }

        return uploadUrl;
    }

    /**
     * Enriches the caller's map in place, copies it onto a new span and, when `isEnd` is true,
     * finalizes it at once so the returned span is already queued for export.
     */
    public static TraceSpan createSpan(String name, Map<String, Object> attrs, boolean isEnd) {

        TraceSpan span = newSpan(name);

        enrichSpanAttributes(attrs);

        copyAttributes(span, attrs);

        if (isEnd) {
            finalizeSpan(span);
        }
        return span;
    }

    /**
     * Delegates to `startSpan` with `isChild` false.
     */
    public static TraceSpan startSpanOptionally(String name, Map<String, Object> attrs, boolean isEnd) {
       return startSpan(name, attrs, isEnd, false);
    }

    /**
     * Follows the same steps as `createSpan`; `isChild` does not change the result.
     */
    public static TraceSpan startSpan(String name, Map<String, Object> attrs, boolean isEnd, boolean isChild) {

        TraceSpan span = newSpan(name);

        enrichSpanAttributes(attrs);

        copyAttributes(span, attrs);

        if (isEnd) {
            finalizeSpan(span);
        }
        return span;
    }

    /**
     * Creates and immediately finalizes a span, so any later changes to it are not part of the
     * queued export snapshot.
     */
    public static TraceSpan startFinalizedSpan(String name, Map<String, Object> attrs) {
        return createSpan(name, attrs, true);
    }


    /**
     * Root span that is finalized at creation, same as `startFinalizedSpan`.
     */
    public static TraceSpan startRootSpan(String name, Map<String, Object> attrs) {

        return startSpan(name, attrs, true, false);
    }

    /**
     * Mutates the given map: every value is added only when the key is absent and the value is
     * non-null, so caller-supplied values always win.
     */
    public static void enrichSpanAttributes(Map<String, Object> attrs) {
        if (attrs == null) {
            return;
        }

        putIfAbsent(attrs, "session.id", SessionManager.sessionId);
        putIfAbsent(attrs, "view.id", ViewTracker.getViewId());
        putIfAbsent(attrs, "view.name", ViewTracker.viewName);
        // Defaults the occurrence count to 1 unless the caller supplied one.
        putIfAbsent(attrs, "times", 1);

        SdkConfig config = SdkConfig.AppConfigHolder.getInstance();

        if (config != null) {
            putIfAbsent(attrs, "user.id", config.getUserId());
            putIfAbsent(attrs, "user.name", config.getUserName());
            putIfAbsent(attrs, "user.tags", config.getUserTags());
            putIfAbsent(attrs, "properties", config.getProperties());
        }

        // The network monitor is queried only when at least one of the two network keys is
        // missing.
        if (!attrs.containsKey("net.model") || !attrs.containsKey("net.ip")) {
            NetworkData info = NetworkMonitor.getNetworkData();
            if (info != null) {
                putIfAbsent(attrs, "net.model", info.getConnectionType());
                putIfAbsent(attrs, "net.ip", info.getLocalAddress());
            }
        }

        // Context is read only when allowed by `isMainThreadOrReady`; otherwise the key is left
        // absent here and `addContextAttribute` may add it later on the export thread.
        if (!attrs.containsKey("context") && config != null && config.getContext() != null) {
            AppContextHelper helper = AppContextHelper.getInstance(config.getContext());
            if (helper != null && isMainThreadOrReady(helper)) {
                AppContext appContext = helper.getAppDataWhenReady();
                if (appContext != null) {
                    putIfAbsent(attrs, "context", appContext.toJsonCached());
                }
            }
        }
    }

    /**
     * True when the caller is on any thread other than the main one, or when the helper reports it
     * is initialized; on the main thread before initialization it returns false.
     */
    public static boolean isMainThreadOrReady(AppContextHelper helper) {
        return Looper.getMainLooper().getThread() != Thread.currentThread()
                || helper.isInitialized();
    }


    /**
     * Adds the serialized app context unless one is already present, with no thread check.
     */
    public static void addContextAttribute(Map<String, Object> attrs) {
        if (attrs == null || attrs.containsKey("context")) {
           return ;
        }

        SdkConfig config = SdkConfig.AppConfigHolder.getInstance();
        if (config != null && config.getContext() != null) {
            AppContextHelper helper = AppContextHelper.getInstance(config.getContext());
            if (helper != null) {
                AppContext appContext = helper.getAppDataWhenReady();
                if (appContext != null) {
                    attrs.put("context", appContext.toJsonCached());
                }
            }
        }
    }

    /**
     * Puts every entry on the span in map order; a key already on the span is overwritten by the
     * map's value.
     */
    public static void copyAttributes(TraceSpan span, Map<String, Object> attrs) {
        if (span == null || attrs == null) {
            return;
        }

        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            span.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A null value is never stored, even when the key is absent.
     */
    public static void putIfAbsent(Map<String, Object> map, String key, Object value) {
        if (!map.containsKey(key) && value != null) {
            map.put(key, value);
        }
    }


    /**
     * Decides whether a span should be sampled: false when view tracking is disabled. Otherwise
     * true unless a capture rule matches the mapped event type.
     */
    public static boolean shouldExport(Map<String, Object> attrs) {
        if (!ViewTracker.isEnabled()) {
            return false;
        }
        // No event type, an unmapped type, missing config or an empty rule list all default to
        // sampling.
        Object eventTypeAttr = attrs.get("event_type");
        if (eventTypeAttr == null) {
            return true;
        }
        String eventType = mapEventType(eventTypeAttr.toString(), attrs);
        if (eventType == null) {
            return true;
        }

        SdkConfig config = SdkConfig.AppConfigHolder.getInstance();
        if (config == null || config.getAppConfig() == null) {
            return true;
        }

        // 采样规则在 CaptureConfig.sampling 中声明，如果没有配置则默认采样。
        List<CaptureConfig> rules = config.getAppConfig().getCaptures();
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        for (CaptureConfig rule : rules) {
            if (rule == null) {
                continue;
            }
            // The first non-null rule whose name matches, ignoring case, decides; e.g. `resource`
            // maps to `network` and matches a rule named `Network`, whose sample rate is passed to
            // `Utils.shouldSample`.
            if (eventType.equalsIgnoreCase(rule.getName())) {
                return Utils.shouldSample(rule.getSampleRate());
            }
        }
        return true;
    }

    /**
     * Translates a span event type into the rule name used by capture config; unknown types give
     * null.
     */
    public static String mapEventType(String eventType, Map<String, Object> attrs) {
        if (eventType == null) {
            return null;
        }
        switch (eventType) {
            case "view":
                return "view";

            case "action":
                return "action";

            case "resource":
                return "network";

            // Custom spans need a `custom.type` attribute: `event` gives `customevent`, `log`
            // gives `customlog`, and anything else gives null.
            case "custom":
                Object customType = attrs.get("custom.type");
                if (customType != null) {
                    String ct = customType.toString();
                    if ("event".equals(ct)) {
                        return "customevent";
                    } else if ("log".equals(ct)) {
                        return "customlog";
                    }
                }
                return null;

            case "longTask":
                return "lagstuck";

            case "exception":
                return "crash";

            default:
                return null;
        }
    }

    @org.jetbrains.annotations.TestOnly
    public static boolean flushAndAwait(long timeoutMillis) {
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // The export thread runs tasks in submission order, so the latch opens only after every
        // export queued before this call has run.
        finalizationExecutor.execute(latch::countDown);
        try {
            // Returns true when the queue drained within the timeout and false when it did not.
            return latch.await(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption, and reports
            // the wait as failed.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Copies each attribute into the log as a string.
     */
    public static void fillLog(Log log, Map<String, Object> attrs) {
        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            String key = entry.getKey();
            // Entries with a null or empty key are skipped.
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Object value = entry.getValue();
            if (value == null) {
                // A null value is written as the text "null" rather than omitted.
                log.putContent(key, "null");
            } else {
                log.putContent(key, String.valueOf(value));
            }
        }
    }


    /**
     * Stores the config and builds the shared attributes before the client is created, because
     * `buildUploadUrl` reads `this.config`.
     */
    public void init(SdkConfig config) throws LogProducerException {
        RumLogger.debug(TAG, "Init otel start");
        // Sets a JVM-wide system property for the process, not just for this tracer.
        System.setProperty("otel.logging.level", "DEBUG");

        this.config = config;
        buildAttributes(config);
        try {
            LogProducerConfig aliyunConfig = new LogProducerConfig(
                    buildUploadUrl(),
                    "project",
                    "logstore",
                    "ak",
                    "sk",
                    "RUM"
            );
            // The static client is replaced only after construction succeeds; on failure the
            // previous client, or null, remains.
            logProducerClient = new LogProducerClient(aliyunConfig);

            RumLogger.info(TAG, "Init otel success");
        }catch (LogProducerException e) {
            RumLogger.warning(TAG, TextBuilders.newBuilder("Init otel failed ").append(e.getMessage()).toString() );
            // Rethrown after logging so the caller knows export will not reach a producer.
            throw e;
        }
    }

    /**
     * Same setup as `init` without building an upload URL, installing the given client directly.
     */
    @TestOnly
    public void initForTest(SdkConfig config, LogProducerClient mockClient) {
        this.config = config;
        buildAttributes(config);
        logProducerClient = mockClient;
    }


}
