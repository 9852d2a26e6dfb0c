/*
 * Same constants for okhttp3: its capture package name, distribution channel value, and debug off.
 */
package com.tordenix.rum.android.sdk.okhttp3config;

final public class Okhttp3Config {
    public static final String CAPTURE_PACKAGE = "com.tordenix.rum.capture.network.okhttp3";
    public static final String CHANNEL = "distribute";
    public static final boolean DEBUG = false;
}
