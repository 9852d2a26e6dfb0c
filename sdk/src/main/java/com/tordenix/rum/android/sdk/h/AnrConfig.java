/*
 * Holds constants for ANR capture: a debug flag, a preferences name and a channel label.
 */
package com.tordenix.rum.android.sdk.h;

public final class AnrConfig {

    public final static boolean DEBUG = false;

    public final static String ANR_CAPTURE_PREFS = "com.tordenix.rum.capture.anr";

    public final static String DISTRIBUTE_CHANNEL = "distribute";



}
