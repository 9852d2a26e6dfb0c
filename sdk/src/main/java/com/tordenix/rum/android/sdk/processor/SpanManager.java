package com.tordenix.rum.android.sdk.processor;

import com.tordenix.rum.android.sdk.trace.TraceSpan;

/**
 * Span management interface
 * Handles span lifecycle
 */
public interface SpanManager {
    /**
     * Contract for starting a span by event name and ending it.
     */
    TraceSpan createSpan(String eventName);
    void endSpan(TraceSpan span);
}
