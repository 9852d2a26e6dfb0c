/*
 * Declares a two-step callback: prepare takes no input, and collect receives a SpanHolder snapshot
 * marked as never null.
 */
package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.timing.SpanHolder;
import org.jetbrains.annotations.NotNull;

public interface ConfigCallback {
    void collect(@NotNull SpanHolder snapshot);
    void prepare();
}
