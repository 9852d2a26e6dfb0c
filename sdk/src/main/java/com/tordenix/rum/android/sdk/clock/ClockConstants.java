/*
 * Compile-time constants for the clock capture: an off switch, its capture name and a distribution
 * value.
 */
package com.tordenix.rum.android.sdk.clock;

public final class ClockConstants {
    public static final boolean ENABLED = false;

    public static final String CAPTURE_NAME = "com.tordenix.rum.capture.clock";

    public static final String DISTRIBUTION = "distribute";
}
