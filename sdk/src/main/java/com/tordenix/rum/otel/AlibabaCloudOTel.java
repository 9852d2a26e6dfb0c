/*
 * Builds and holds the process-wide OpenTelemetry SDK used by the RUM code, and offers static
 * helpers that start, tag and end spans on it. initOtel stores the Options and builds a tracer
 * provider with one routing processor that has two registered routes. On the config route, a
 * simple processor exports each ended span at once to a config endpoint exporter, and that
 * exporter's responses come back through onHandleResponse to the listener given to fetchConfig. On
 * the upload route, spans are batched into disk storage under the app cache directory, and a
 * second batch processor drains stored batches to the upload endpoint. Resource attributes for the
 * app, SDK, device, OS and, when available, CPU and memory use are read once, each time a provider
 * is built. initOtel must run before the static span helpers, fetchConfig or getTraceProvider are
 * used, since they all dereference sOpenTelemetrySdk.
 */
package com.tordenix.rum.otel;

import android.content.Context;
import android.util.Log;

import com.tordenix.rum.core.ActiveData;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.device.DeviceInfoHelper;
import com.tordenix.rum.core.model.device.Device;
import com.tordenix.rum.core.model.device.OperatorSystem;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.core.model.perf.PerformanceCollectorData;
import com.tordenix.rum.core.network.NetworkHelper;
import com.tordenix.rum.core.perf.PerfHelper;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.exporter.AlibabaCloudStdoutSpanExporter;
import com.tordenix.rum.otel.exporter.AlibabaCloudTestingSpanExporter;
import com.tordenix.rum.otel.spans.BatchSpanProcessor;
import com.tordenix.rum.otel.spans.BatchSpanProcessorCallback;
import com.tordenix.rum.otel.spans.CustomOtlpHttpSpanExporter;
import com.tordenix.rum.otel.spans.RoutingSpanProcessor;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.internal.StringUtils;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;
import io.opentelemetry.contrib.disk.buffering.SpanFromDiskExporter;
import io.opentelemetry.contrib.disk.buffering.SpanToDiskExporter;
import io.opentelemetry.contrib.disk.buffering.config.StorageConfiguration;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import io.opentelemetry.sdk.trace.samplers.Sampler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the response listener of the config exporter built in createTracerProvider, and passes
 * each response on to the listener most recently given to fetchConfig.
 */
public class AlibabaCloudOTel implements CustomOtlpHttpSpanExporter.OnHandleResponseListener {

    private static final String TAG = "AlibabaCloudOTel";

    /**
     * Set by the constructor, so it holds the most recently constructed object and stays null
     * until one is constructed.
     */
    private static AlibabaCloudOTel instance;

    /**
     * Shared by every static helper; null until initOtel runs, and replaced by
     * updateResourceInitOtel.
     */
    private static OpenTelemetrySdk sOpenTelemetrySdk;

    private static Boolean shouldFixUploadPacket = true;
    private Options options;

    /**
     * Returns whatever the constructor last stored, or null if no instance was ever created; the
     * constructor itself does not synchronize on the class.
     */
    public static synchronized AlibabaCloudOTel getInstance() {
        return instance;
    }

    public AlibabaCloudOTel() {
        instance = this;
    }

    /**
     * Every span from the static helpers and recordEvent is built here with a fixed tracer name
     * and version, so all of them share one instrumentation scope.
     */
    public static SpanBuilder spanBuilder(String spanName) {
        return sOpenTelemetrySdk
                .getTracer("com.tordenix.rum.android", "1.0.2-SNAPSHOT")
                .spanBuilder(spanName);
    }

    /**
     * True only when span, key and value are all non-null; the addAttributes overloads use this so
     * null input is silently ignored instead of throwing.
     */
    private static boolean isAvailable(Span span, String key, Object value) {
        return !(span == null || key == null || value == null);
    }

    public static Span startSpan(String spanName) {
        return spanBuilder(spanName).startSpan();
    }

    /**
     * A null span is ignored, so callers can pass the result of a failed or skipped start without
     * checking it.
     */
    public static void endSpan(Span span) {
        if (span == null) {
            return;
        }
        span.end();
    }

    /**
     * Each overload checks for null before unboxing, so a null boxed value is skipped rather than
     * raising a NullPointerException on the unboxing call.
     */
    public static void addAttributes(Span span, String key, String value) {
        if (!isAvailable(span, key, value)) {
            return;
        }

        span.setAttribute(key, value);
    }


    public static void addAttributes(Span span, String key, Boolean value) {
        if (!isAvailable(span, key, value)) {
            return;
        }

        span.setAttribute(key, value.booleanValue());
    }


    public static void addAttributes(Span span, String key, Long value) {
        if (!isAvailable(span, key, value)) {
            return;
        }

        span.setAttribute(key, value.longValue());
    }


    public static void addAttributes(Span span, String key, Integer value) {
        if (!isAvailable(span, key, value)) {
            return;
        }

        // The int is widened to long by the Span setAttribute overload, so the attribute is stored
        // as a long value.
        span.setAttribute(key, value.intValue());
    }

    /**
     * Copies the current user fields from the Options singleton, plus network fields when
     * NetworkHelper has data; any null value is skipped by the addAttributes checks, so the span
     * gets only the keys that have values.
     */
    public static void addCommonAttributes(Span span) {
        if (span == null) {
            return;
        }

        addAttributes(span, "user.id", Options.getInstance().getUserId());
        addAttributes(span, "user.name", Options.getInstance().getUserName());
        addAttributes(span, "user.extra_info", Options.getInstance().getUserExtraInfoStr());
        addAttributes(span, "properties", Options.getInstance().getProperties());

        NetworkData networkData = NetworkHelper.getNetworkData();
        if (networkData != null) {
            // Boxing the connection type selects the Integer overload, which stores it as a long
            // attribute.
            addAttributes(span, "network.connection.type", Integer.valueOf(networkData.getConnectionType()));
            addAttributes(span, "network.connection.subtype", networkData.getConnectionSubtype());
            addAttributes(span, "network.local.address", networkData.getLocalAddress());
        }
    }

    /**
     * The logging property is set before the SDK is built so the library sees it during setup.
     * buildAndRegisterGlobal also registers the SDK as the global OpenTelemetry instance, which
     * the library allows only once per process.
     */
    public void initOtel(Options options) {
        Logger.info(TAG, "Init otel start");
        System.setProperty("otel.logging.level", "DEBUG");
        this.options = options;
        sOpenTelemetrySdk = OpenTelemetrySdk.builder().setTracerProvider(createTracerProvider(options))
                .buildAndRegisterGlobal();

        Logger.info(TAG, "Init otel success");
    }

    /**
     * Closes the current SDK, which shuts down its tracer provider and processors, then builds a
     * new one from the Options stored by initOtel. This re-reads device, OS and performance values
     * into a fresh Resource, since the Resource is fixed when a provider is built. initOtel must
     * have run first, because this.options would otherwise be null.
     */
    public void updateResourceInitOtel() {
        sOpenTelemetrySdk.close();
        sOpenTelemetrySdk = OpenTelemetrySdk.builder().setTracerProvider(createTracerProvider(this.options))
                .build();

    }

    /**
     * Stores the listener, then emits one empty root CLIENT span under the config span name;
     * ending it hands the span to the processors, and any response the config exporter reports
     * reaches the listener through onHandleResponse.
     */
    public void fetchConfig(CustomOtlpHttpSpanExporter.OnHandleResponseListener listener) {
        responseHandler = listener;
        Tracer configTracer = sOpenTelemetrySdk.getTracer("config-client");

        // setNoParent keeps the config request out of whatever trace happens to be current on the
        // calling thread.
        Span span = configTracer.spanBuilder(RoutingSpanProcessor.CONFIG_SPAN_NAME)
                .setNoParent()
                .setSpanKind(SpanKind.CLIENT)
                .startSpan();

        // The scope closes before the finally block ends the span, so the span is ended exactly
        // once whether or not the event call throws.
        try (Scope scope = span.makeCurrent()) {
            span.addEvent("config.request.sent");
        } catch (Exception e) {
            span.recordException(e);
        } finally {
            span.end();
        }
    }

    /**
     * Holds only the latest listener; each fetchConfig call replaces it.
     */
    private CustomOtlpHttpSpanExporter.OnHandleResponseListener responseHandler;

    @Override
    public void onHandleResponse(String success, String error) {
        // A response that arrives before any fetchConfig call, or with no listener, is dropped.
        if (null != responseHandler) {
            responseHandler.onHandleResponse(success, error);
        }
    }

    /**
     * Builds the Resource in layers; with Resource.merge the later resource wins on duplicate
     * keys, so attributes added further down override earlier ones with the same name.
     */
    private Resource getResource(Options options) {
        Resource resource = Resource.create(Attributes.builder()
                .put("app.id", options.getAppId())
                .put("app.name", options.getAppName())
                .put("app.version", options.getAppVersion())
                .put("app.channel", options.getAppChannel())
                .put("app.type", options.getAppType())
                .put("app.package", options.getAppPackage())
                .put("deployment.environment.name",
                        options.getEnvironment())
                .build());
        resource = resource.merge(Resource.create(Attributes.builder()
                        .put("alr.sdk.version", "1.0.2-SNAPSHOT")
                        .put("alr.protocol.version", "0.1.0-2025011401")
                .build()));
        // A performance snapshot taken at build time; the utilization attributes are added only
        // when both CPU and memory data are present, and they are not refreshed until a new
        // provider is built.
        PerformanceCollectorData perfData = PerfHelper.getPerfData();
        if (perfData != null) {
            if (perfData.getCpuData()!=null&& perfData.getMemoryData()!=null) {
                resource = resource.merge(Resource.create(Attributes.builder()
                        .put("system.cpu.utilization", perfData.getCpuData().systemCpuUsagePercentage)
                        .put("process.cpu.utilization", perfData.getCpuData().processCpuUsagePercentage)
                        .put("system.memory.utilization", perfData.getMemoryData().getSystemMemoryUsagePercentage())
                        .put("process.memory.utilization", perfData.getMemoryData().processMemoryUsagePercentage)
                        .build()));
            }
        }
        // Device and OS data come from the helper for this context; the OS getters for API level,
        // uptime and signal strength are unboxed directly below, so they must return non-null
        // values.
        DeviceInfoHelper deviceInfoHelper = DeviceInfoHelper.getInstance(options.getContext());
        Device device = deviceInfoHelper.getDevice();
        resource = resource.merge(Resource.create(Attributes.builder()
                .put("device.id", device.getId())
                .put("device.manufacturer", device.getManufacturer())
                .put("device.model.identifier", device.getModelIdentifier())
                .put("device.model.name", device.getModelName())
                .put("host.arch", device.getHostArch())
                .put("device.resolution", device.getResolution())
                .put("device.type", "mobile")
                .build()));

        OperatorSystem operatorSystem = deviceInfoHelper.getOperatingSystem();
        resource = resource.merge(Resource.create(Attributes.builder()
                .put("os.type", operatorSystem.getType())
                .put("os.build_id", operatorSystem.getBuildId())
                .put("os.description", operatorSystem.getDescription())
                .put("os.name", operatorSystem.getName())
                .put("os.version", operatorSystem.getVersion())
                .put("os.container", "")
                .put("os.container_version", "")
                .put("android.os.api_level", operatorSystem.getApiLevel().intValue())
                .put("system.uptime", operatorSystem.getUptime().intValue())
                .put("system.language", operatorSystem.getLanguage())
                .put("os.user_agent", "")
                .put("signal.strength", operatorSystem.getSignalStrength().intValue())
                .build()));
        // Memory limit, disk limit and battery are optional: each is merged only when its getter
        // returns a value, so a device without one simply lacks that key.
        if (operatorSystem.getMemoryLimit() != null) {
            resource = resource.merge(Resource.create(Attributes.builder()
                    .put("system.memory.limit", operatorSystem.getMemoryLimit().longValue())
                    .build()));
        }
        if (operatorSystem.getDiskLimit() != null) {
            resource = resource.merge(Resource.create(Attributes.builder()
                    .put("system.disk.limit", operatorSystem.getDiskLimit().longValue())
                    .build()));
        }
        if (operatorSystem.getSystemBattery() != null) {
            resource = resource.merge(Resource.create(Attributes.builder()
                    .put("system.battery", operatorSystem.getSystemBattery().floatValue())
                    .build()));
        }

        return resource;
    }

    public static SdkTracerProvider getTraceProvider() {
        return sOpenTelemetrySdk.getSdkTracerProvider();
    }

    /**
     * Wires two export paths into one provider; the routing processor decides per span which
     * registered processor receives it, and alwaysOn sampling means every span is recorded and
     * reaches it.
     */
    private SdkTracerProvider createTracerProvider(Options options) {
        // The config exporter reports HTTP responses to this object, which in turn forwards them
        // to the fetchConfig listener.
        CustomOtlpHttpSpanExporter configExporter = CustomOtlpHttpSpanExporter.builder()
                .setEndpoint(getConfigUrl())
                .setResponseHandler(this)
                .addHeader("alr-key", "YOUR_ALR_KEY")
                .build();
        OtlpHttpSpanExporter uploadExporter = OtlpHttpSpanExporter.builder()
                .setEndpoint(getUploadUrl())
                .addHeader("alr-key", "YOUR_ALR_KEY")
                .build();

        // A simple processor exports each config span synchronously when it ends, sending it to
        // the config endpoint, the stdout exporter and the testing exporter together.
        SimpleSpanProcessor configProcessor = SimpleSpanProcessor.builder(
                SpanExporter.composite(configExporter, AlibabaCloudStdoutSpanExporter.create(), AlibabaCloudTestingSpanExporter.create())
        ).build();

        // Passed to both upload batch processors; its willExportCallback receives each batch
        // before export and does nothing with it.
        BatchSpanProcessorCallback uploadWillExportCallbackEnd = new BatchSpanProcessorCallback() {
            @Override
            public void willExportCallback(ArrayList<SpanData> spans) {
            }
        };
        // Spans are first written to disk, then a second processor uploads stored batches from disk
        SpanExporter defaultSpanExporter = OtlpHttpSpanExporter.getDefault();
        // Both disk exporters are built on the same app cache directory with the default storage
        // configuration, so batches written by one are the ones read by the other.
        SpanToDiskExporter spanToDiskExporter = getSpanToDiskExporter(defaultSpanExporter, options.getContext());
        SpanExporter spanFromDiskExporter = getSpanFromDiskExporter(uploadExporter, options.getContext());
        // The composite gives every ended span to both batch processors: the first writes its
        // batches to disk and prints them, and the second, each time its batch is exported, drains
        // stored batches from disk to the upload endpoint.
        SpanProcessor uploadProcessor =
                SpanProcessor.composite(
                        BatchSpanProcessor.builder(SpanExporter.composite(spanToDiskExporter, AlibabaCloudStdoutSpanExporter.create()), uploadWillExportCallbackEnd)
                                .build(),
                        BatchSpanProcessor.builder(SpanExporter.composite(spanFromDiskExporter), uploadWillExportCallbackEnd)
                                .build()
                );

        RoutingSpanProcessor routingProcessor = new RoutingSpanProcessor();
        routingProcessor.registerProcessor(RoutingSpanProcessor.CONFIG_ROUTE_KEY, configProcessor);
        routingProcessor.registerProcessor(RoutingSpanProcessor.UPLOAD_ROUTE_KEY, uploadProcessor);

        return SdkTracerProvider.builder()
                .addSpanProcessor(routingProcessor)
                .setSampler(Sampler.alwaysOn())
                .addResource(getResource(options))
                .build();
    }


    /**
     * A configured config URL is returned as is; otherwise the query is built from the endpoint.
     * For example, endpoint "base", version "2.0", appId "p1" and device id "d9" give
     * "base/rum/mobile/config?version=2.0&pid=p1&deviceId=d9".
     */
    private String getConfigUrl() {
        if (!StringUtils.isNullOrEmpty(options.getConfigUrl())) {
            return options.getConfigUrl();
        }
        DeviceInfoHelper deviceInfoHelper = DeviceInfoHelper.getInstance(options.getContext());
        return String.format("%s%s?version=%s&pid=%s&deviceId=%s", options.getEndpoint(),
                "/rum/mobile/config", options.getAppVersion(), options.getAppId(), deviceInfoHelper.getDevice().getId());
    }


    /**
     * Unlike the config URL, a configured upload URL still gets the version, pid and deviceId
     * query appended, so it must not already carry a query string.
     */
    private String getUploadUrl() {
        DeviceInfoHelper deviceInfoHelper = DeviceInfoHelper.getInstance(options.getContext());

        if (!StringUtils.isNullOrEmpty(options.getUploadUrl())) {
            return String.format("%s?version=%s&pid=%s&deviceId=%s", options.getUploadUrl(), options.getAppVersion(),
                    options.getAppId(), deviceInfoHelper.getDevice().getId());
        }
        return String.format("%s%s?version=%s&pid=%s&deviceId=%s", options.getEndpoint(),
                "/rum/mobile/upload", options.getAppVersion(), options.getAppId(), deviceInfoHelper.getDevice().getId());
    }

    public void setNetworkData(NetworkData networkData) {
        networkData.getLocalAddress();
    }

    /**
     * Records and ends the event at once, without forcing a flush.
     */
    public Span recordEvent(String eventName, Map<String, Object> attributes) {
        return recordEvent(eventName, attributes, true, false);
    }

    public Span recordEvent(String eventName, Map<String, Object> attributes, boolean immediate) {
        return recordEvent(eventName, attributes, immediate, false);
    }

    /**
     * The builder gets the common attributes first and then the caller's map, so a map key such as
     * "user.id" overrides the value set from Options. Map values that are Integer, Long, Double,
     * Boolean or String are copied; anything else, including null or a Float such as 1.5f, is
     * logged and left out. With immediate false the span is returned still open, and the caller
     * must end it. forceFlush is honoured only when immediate is true, and it flushes every
     * processor of the current provider.
     */
    public Span recordEvent(String eventName, Map<String, Object> attributes, boolean immediate, boolean forceFlush) {
        SpanBuilder spanBuilder = spanBuilder(eventName);

        spanBuilder.setAttribute("screen.id", ActiveData.getScreenId());
        spanBuilder.setAttribute("screen.name", ActiveData.getScreenName());
        spanBuilder.setAttribute("session.id", ActiveData.getSessionId());
        spanBuilder.setAttribute("user.id", Options.getInstance().getUserId());
        spanBuilder.setAttribute("user.name", Options.getInstance().getUserName());
        spanBuilder.setAttribute("user.extra_info", Options.getInstance().getUserExtraInfoStr());
        spanBuilder.setAttribute("properties", Options.getInstance().getProperties());

        NetworkData networkData = NetworkHelper.getNetworkData();
        if (networkData != null) {
            spanBuilder.setAttribute("network.connection.type", networkData.getConnectionType());
            spanBuilder.setAttribute("network.connection.subtype", networkData.getConnectionSubtype());
            spanBuilder.setAttribute("network.local.address", networkData.getLocalAddress());
        }

        if (null != attributes) {
            AttributesBuilder attributesBuilder = Attributes.builder();
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                if (entry.getValue() instanceof Integer) {
                    attributesBuilder.put(entry.getKey(), ((Integer) entry.getValue()).intValue());
                } else if (entry.getValue() instanceof Long) {
                    attributesBuilder.put(entry.getKey(), ((Long) entry.getValue()).longValue());
                } else if (entry.getValue() instanceof Double) {
                    attributesBuilder.put(entry.getKey(), ((Double) entry.getValue()).doubleValue());
                } else if (entry.getValue() instanceof Boolean) {
                    attributesBuilder.put(entry.getKey(), ((Boolean) entry.getValue()).booleanValue());
                } else if (entry.getValue() instanceof String) {
                    attributesBuilder.put(entry.getKey(), (String) entry.getValue());
                } else {
                    Logger.warn("AlibabaCloudOTel", "attribute value not support, value: " + entry.getValue());
                }
            }
            spanBuilder.setAllAttributes(attributesBuilder.build());
        }
        Span span = spanBuilder.startSpan();

        if (immediate) {
            endSpan(span);
            if (forceFlush) {
                getTraceProvider().forceFlush();
            }
        }
        return span;
    }

    /**
     * Creates the cache directory if it is missing, and wraps a storage IOException in a
     * RuntimeException, so a storage failure aborts createTracerProvider and therefore initOtel.
     */
    private static SpanToDiskExporter getSpanToDiskExporter(SpanExporter uploadExporter, Context context) {
        String cacheDirPath = context.getApplicationContext().getCacheDir().getAbsolutePath();
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        SpanToDiskExporter spanToDiskExporter = null;
        try {
            StorageConfiguration configuration = StorageConfiguration.getDefault(cacheDir);
            spanToDiskExporter = SpanToDiskExporter.create(uploadExporter, configuration);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return spanToDiskExporter;
    }

    /**
     * Wraps the disk reader in a SpanExporter so a batch processor can trigger uploads; the reader
     * sends stored data to the upload exporter.
     */
    private static SpanExporter getSpanFromDiskExporter(OtlpHttpSpanExporter uploadExporter, Context context) {
        try {
            String cacheDirPath = context.getApplicationContext().getCacheDir().getAbsolutePath();
            File cacheDir = new File(cacheDirPath);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            StorageConfiguration configuration = StorageConfiguration.getDefault(cacheDir);
            final SpanFromDiskExporter fromDiskExporter = SpanFromDiskExporter.create(uploadExporter, configuration);

            return new SpanExporter() {
                @Override
                public CompletableResultCode export(Collection<SpanData> spans) {
                    try {
                        Log.w(TAG, "export from disk, spans size: " + spans.size());
                        int index = 1;
                        while (fromDiskExporter.exportStoredBatch(5, TimeUnit.SECONDS)) {
                            Log.w(TAG, "export from disk success " + index);
                            index++;
                        }
                        Log.e(TAG, "export from disk fail " + index);
                    } catch (IOException e) {
                        Log.e(TAG, "export from disk exception ", e);
                        throw new RuntimeException(e);
                    }
                    return CompletableResultCode.ofSuccess();
                }

                @Override
                public CompletableResultCode flush() {
                    try {
                        if (fromDiskExporter.exportStoredBatch(5, TimeUnit.SECONDS)) {
                            Log.w(TAG, "flush disk success ");
                            return CompletableResultCode.ofSuccess();
                        }
                        Log.e(TAG, "flush disk fail ");
                        return CompletableResultCode.ofFailure();
                    } catch (IOException e) {
                        Log.e(TAG, "flush disk exception ", e);
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public CompletableResultCode shutdown() {
                    try {
                        fromDiskExporter.shutdown();
                        return CompletableResultCode.ofSuccess();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
