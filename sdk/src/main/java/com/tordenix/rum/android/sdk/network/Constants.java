/*
 * Holds fixed string identifiers and a disabled debug flag for network capture.
 */
package com.tordenix.rum.android.sdk.network;

public final class Constants {
    public static final String OKHTTP3_CAPTURE_PACKAGE = "com.tordenix.rum.capture.network.okhttp3";
    public static final String CHANNEL = "distribute";
    public static final boolean DEBUG_ENABLED = false;
}
