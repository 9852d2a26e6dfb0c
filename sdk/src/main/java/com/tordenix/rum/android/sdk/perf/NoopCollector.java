/*
 * Implements PerfCollector with empty prepare and collect, so it adds nothing to the shared
 * TimeSpanHolder.
 */
package com.tordenix.rum.android.sdk.perf;

import com.tordenix.rum.android.sdk.core.PerfCollector;
import com.tordenix.rum.android.sdk.w0.TimeSpanHolder;

/**
 * Placeholder collector that does nothing.
 */
public class NoopCollector implements PerfCollector {
    @Override
    public void prepare() {
    }

    @Override
    public void collect(TimeSpanHolder timeSpans) {
    }
}
