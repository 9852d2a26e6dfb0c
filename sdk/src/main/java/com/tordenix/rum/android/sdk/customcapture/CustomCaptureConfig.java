/*
 * Constants for the custom capture module: its package name, distribution channel and debug flag.
 */
package com.tordenix.rum.android.sdk.customcapture;

public final class CustomCaptureConfig {
    public static final String capturePackage = "com.tordenix.rum.capture.custom";
    public static final String channel = "distribute";
    public static final boolean debug = false;
}
