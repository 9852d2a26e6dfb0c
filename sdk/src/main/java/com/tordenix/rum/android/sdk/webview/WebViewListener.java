package com.tordenix.rum.android.sdk.webview;

/**
 * Declares an interface with no methods, so implementing it adds no behaviour.
 */
public interface WebViewListener {
}
