/*
 * Implements both collector callbacks as empty methods, so it takes part in the polling rounds
 * without adding anything to a snapshot.
 */
package com.tordenix.rum.android.sdk.perf;

import com.tordenix.rum.android.sdk.core.ConfigCallback;
import com.tordenix.rum.android.sdk.timing.SpanHolder;

/**
 * 空实现
 *
 */
public class NoOpCollector implements ConfigCallback {
    @Override
    public void prepare() {
    }

    @Override
    public void collect(SpanHolder snapshot) {
    }
}
