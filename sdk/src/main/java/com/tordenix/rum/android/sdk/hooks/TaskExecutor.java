/*
 * Declares a single execute method that accepts a Runnable; when and on which thread it runs is
 * left to the implementation.
 */
package com.tordenix.rum.android.sdk.hooks;

public interface TaskExecutor {
    void execute(Runnable runnable);
}
