/*
 * Runs tasks on Android's main thread by posting them to a Handler bound to the main Looper; null
 * tasks are ignored.
 */
package com.tordenix.rum.android.sdk.webview5;

import android.os.Handler;
import android.os.Looper;

import com.tordenix.rum.android.sdk.hooks.TaskExecutor;

public class MainThreadExecutor implements TaskExecutor {
    public final Handler handler;

    public MainThreadExecutor() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(Runnable task) {
        if (task != null) {
            handler.post(task);
        }
    }
}
