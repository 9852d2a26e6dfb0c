/*
 * Holds fixed SDK values: the fragment capture package name, a distribute channel name and a debug
 * switch.
 */
package com.tordenix.rum.android.sdk.constants;

public final class Constants {
    public static final String   CAPTURE_FRAGMENT_PACKAGE = "com.tordenix.rum.capture.fragment.androidx";

    public static final String   DISTRIBUTE_CHANNEL = "distribute";

    // Debug Option
    public static final boolean DEBUG_ENABLED = false;
}
