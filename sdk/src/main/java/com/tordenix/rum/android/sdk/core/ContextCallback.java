/*
 * Declares a single-method callback that is handed the non-null SdkConfig context.
 */
package com.tordenix.rum.android.sdk.core;

import org.jetbrains.annotations.NotNull;

public interface ContextCallback {
    void onContext(@NotNull SdkConfig context);
}
