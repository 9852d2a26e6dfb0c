/*
 * Holds the WebView module's compile-time debug switch, mode string and package name.
 */
package com.tordenix.rum.android.sdk.webview6;

public final class WebViewConstants {
    public static final boolean DEBUG = false;
    public static final String distributeMode = "distribute";
    public static final String PACKAGE_NAME = "com.tordenix.rum.capture.webview";

}
