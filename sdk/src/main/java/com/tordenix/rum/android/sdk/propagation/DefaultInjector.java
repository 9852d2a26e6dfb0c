/*
 * Writes a W3C traceparent header holding the span's trace and span ids onto a carrier of any
 * type, through a caller-supplied setter.
 */
package com.tordenix.rum.android.sdk.propagation;

import com.tordenix.rum.android.sdk.trace.TraceSpan;

import org.jetbrains.annotations.Nullable;

/**
 * W3C trace context: 写入 traceparent 头
 */
public class DefaultInjector implements Injector {

  public static final String SEPARATOR = "-";

  public static DefaultInjector create() {
    return new DefaultInjector();
  }

  @Override
  public <C> void inject(@Nullable C carrier, Setter<C> setter, TraceSpan span) {
    // version-traceId-spanId-flags, 01: sampled
    final String traceparent = "00" + SEPARATOR + span.getTraceId() + SEPARATOR + span.getSpanId() + SEPARATOR + "01";
    // Example: trace id T and span id S give "00-T-S-01". The carrier may be null and is passed to
    // the setter unchanged.
    setter.set(carrier, "traceparent", traceparent);
  }
}
