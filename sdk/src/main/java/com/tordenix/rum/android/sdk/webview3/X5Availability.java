/*
 * Reports whether the X5 WebView class can be loaded, probing once with Class.forName and caching
 * the answer in available, which stays null until the first call.
 */
package com.tordenix.rum.android.sdk.webview3;

public class X5Availability {
    public static final String X5_WEBVIEW_CLASS_NAME = "com.tencent.smtt.sdk.WebView";
    public static Boolean available = null;

    public static boolean isX5Available() {
        if (available == null) {
            try {
                Class.forName(X5_WEBVIEW_CLASS_NAME);
                available = true;
            } catch (ClassNotFoundException e) {
                available = false;
            }
        }
        return available;
    }
}
