package com.tordenix.rum.android.sdk.perf;

import com.tordenix.rum.android.sdk.core.ConfigCallback;
import com.tordenix.rum.android.sdk.timing.SpanHolder;

/**
 * 空实现
 *
 */
public class NoOpCollector implements ConfigCallback {
    @Override
    public void onReady() {
    }

    @Override
    public void onConfig(SpanHolder snapshot) {
    }
}
