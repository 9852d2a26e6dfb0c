package com.tordenix.rum.android.sdk.processor;

import com.tordenix.rum.android.sdk.trace.Span;

/**
 * Span management interface
 * Handles span lifecycle
 */
public interface SpanManager {
    Span createSpan(String eventName);
    void endSpan(Span span);
}
