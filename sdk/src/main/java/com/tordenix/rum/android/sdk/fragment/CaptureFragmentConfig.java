/*
 * Constants for the fragment capture module: its package name, distribution channel and debug
 * flag.
 */
package com.tordenix.rum.android.sdk.fragment;

public final class CaptureFragmentConfig {
    public static final String capturePackage = "com.tordenix.rum.capture.fragment";
    public static final String channel = "distribute";
    public static final boolean debug = false;
}
