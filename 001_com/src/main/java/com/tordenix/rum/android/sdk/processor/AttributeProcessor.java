package com.tordenix.rum.android.sdk.processor;

import com.tordenix.rum.android.sdk.trace.Span;

public interface AttributeProcessor {
    void setAttribute(Span span, String key, Object value);
}
