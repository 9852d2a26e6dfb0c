/*
 * Groups a debug flag, a capture identifier and a distribution mode string as compile-time
 * constants for performance capture.
 */
package com.tordenix.rum.android.sdk.perf;

public final class PerformanceConstants {

    public static final boolean DEBUG = false;

    public static final String CAPTURE_NAME = "com.tordenix.rum.capture.perf";
    public static final String DISTRIBUTION_MODE = "distribute";
}
