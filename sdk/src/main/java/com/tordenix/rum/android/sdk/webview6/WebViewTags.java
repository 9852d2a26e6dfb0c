/*
 * Holds the base log tag that WebViewCaptureService extends for its own tag.
 */
package com.tordenix.rum.android.sdk.webview6;

public class WebViewTags {
    public static final String TAG = "WebView";
}
