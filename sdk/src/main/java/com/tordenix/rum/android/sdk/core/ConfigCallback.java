package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.timing.SpanHolder;
import org.jetbrains.annotations.NotNull;

public interface ConfigCallback {
    void onConfig(@NotNull SpanHolder holder);
    void onReady();
}
