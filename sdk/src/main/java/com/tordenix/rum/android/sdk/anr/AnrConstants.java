/*
 * Compile-time constants for the ANR capture: an off switch, its capture name and a distribution
 * value.
 */
package com.tordenix.rum.android.sdk.anr;

public final class AnrConstants {

    public static final boolean ENABLED = false;

    public static final String CAPTURE_NAME = "com.tordenix.rum.capture.anr";

    public static final String DISTRIBUTION = "distribute";

}
