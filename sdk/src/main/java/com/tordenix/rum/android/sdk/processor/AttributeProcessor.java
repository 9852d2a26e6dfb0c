/*
 * Contract for writing one key/value pair onto a TraceSpan.
 */
package com.tordenix.rum.android.sdk.processor;

import com.tordenix.rum.android.sdk.trace.TraceSpan;

public interface AttributeProcessor {
    void setAttribute(TraceSpan span, String key, Object value);
}
