/*
 * Holds the perf capture package name, a channel label and a debug flag.
 */
package com.tordenix.rum.android.sdk.perf;

public final class Constants {
    public static final String PERF_CAPTURE_PACKAGE = "com.tordenix.rum.capture.perf";
    public static final String CHANNEL = "distribute";
    public static final boolean DEBUG_ENABLED = false;
}
