/*
 * Forwards each span's start and end to one of the registered child processors, chosen only by the
 * span's name. A span named alr-config-span goes to the processor under the config key, and every
 * other span goes to the one under the upload key. Both keys must be registered before spans
 * arrive, because a missing processor makes the routing call throw NullPointerException. Shutdown
 * and forceFlush go to every registered processor and merge their results into one code.
 */
package com.tordenix.rum.otel.spans;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class RoutingSpanProcessor implements SpanProcessor {

    public static final String CONFIG_ROUTE_KEY = "config-processor";
    public static final String UPLOAD_ROUTE_KEY = "upload-processor";

    public static final String CONFIG_SPAN_NAME = "alr-config-span";

    private final Map<String /*Processor Key*/, SpanProcessor> processors = new ConcurrentHashMap<>();

    /**
     * Registering under a key that is already present replaces the earlier processor, and the
     * concurrent map allows registration while spans are being routed.
     */
    public void registerProcessor(String routeKey, SpanProcessor processor) {
        processors.put(routeKey, processor);
    }

    /**
     * The name is matched exactly and case-sensitively, so a null or differently cased name falls
     * through to the upload route.
     */
    private String decideRoute(ReadableSpan span) {
        String spanName = span.getName();

        if (CONFIG_SPAN_NAME.equals(spanName)) {
            return CONFIG_ROUTE_KEY;
        }

        return UPLOAD_ROUTE_KEY;
    }

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span) {
        // routing decision
        String routeKey = decideRoute(span);
        // If no processor is registered under the chosen key, requireNonNull throws
        // NullPointerException with no message.
        Objects.requireNonNull(processors.get(routeKey)).onStart(parentContext, span);
    }

    /**
     * Returning false tells the OpenTelemetry SDK it need not call onStart, so through the SDK
     * only span ends are routed.
     */
    @Override
    public boolean isStartRequired() {
        return false;
    }

    @Override
    public void onEnd(ReadableSpan span) {
        // routing decision
        String routeKey = decideRoute(span);
        // The child's onEnd is called whether or not that child reports isEndRequired.
        Objects.requireNonNull(processors.get(routeKey)).onEnd(span);
    }

    @Override
    public boolean isEndRequired() {
        return true;
    }

    @Override
    public CompletableResultCode shutdown() {
        ArrayList<CompletableResultCode> list = new ArrayList<>();

        for (Map.Entry<String, SpanProcessor> p : processors.entrySet()) {
            list.add(p.getValue().shutdown());
        }

        // The merged code succeeds only after every child's code has succeeded and fails if any
        // one fails; with no processors registered, it succeeds at once.
        return CompletableResultCode.ofAll(list);
    }

    @Override
    public CompletableResultCode forceFlush() {
        ArrayList<CompletableResultCode> list = new ArrayList<>();

        for (Map.Entry<String, SpanProcessor> p : processors.entrySet()) {
            list.add(p.getValue().forceFlush());
        }

        // As with shutdown, every child flushes, and the merged code completes only when all of
        // them have completed.
        return CompletableResultCode.ofAll(list);
    }
}
