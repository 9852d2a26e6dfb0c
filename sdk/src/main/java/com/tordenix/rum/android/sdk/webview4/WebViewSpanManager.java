/*
 * Starts and ends spans for WebView events through OtelTracer's static methods. Each span starts
 * with a new empty attribute map. Exceptions are logged here instead of being passed to the
 * caller.
 */
package com.tordenix.rum.android.sdk.webview4;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.processor.SpanManager;
import com.tordenix.rum.android.sdk.trace.TraceSpan;

import java.util.HashMap;

/**
 * WebView-specific span manager
 * Handles span lifecycle and provides WebView-specific span creation
 */
public class WebViewSpanManager implements SpanManager {
    
    public static final String TAG = "WebView [SpanManager]";

    @Override
    public TraceSpan createSpan(String eventName) {
        try {
            return OtelTracer.startSpanOptionally(eventName, new HashMap<>(), false);
        } catch (Exception e) {
            RumLogger.warning(TAG, "<createSpan> error creating span: %s", e.getMessage());
            // createSpan returns null when span creation throws, so callers must check for null
            // before setting attributes or ending the span.
            return null;
        }
    }

    @Override
    public void endSpan(TraceSpan span) {
        try {
            // Only Exception is caught here and in createSpan, so an Error still propagates.
            OtelTracer.finalizeSpan(span);
        } catch (Exception e) {
            RumLogger.warning(TAG, "<endSpan> error ending span: %s", e.getMessage());
        }
    }
}
