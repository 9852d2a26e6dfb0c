/*
 * Constants naming the okhttp2 capture package, a distribution channel value, and debug off.
 */
package com.tordenix.rum.android.sdk.okhttp2config;

final public class Okhttp2Config {
    public static final String CAPTURE_PACKAGE = "com.tordenix.rum.capture.network.okhttp2";
    public static final String CHANNEL = "distribute";
    public static final boolean DEBUG = false;
}
