/*
 * Contract for writing a span's trace context into a carrier through a setter.
 */
package com.tordenix.rum.android.sdk.propagation;

import org.jetbrains.annotations.Nullable;

import com.tordenix.rum.android.sdk.trace.TraceSpan;

public interface Injector {
  <C> void inject(@Nullable C carrier, Setter<C> setter, TraceSpan span);
}
