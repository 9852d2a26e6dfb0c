/*
 * Declares the validity checks an implementation supplies for platform support, WebView, identity,
 * URL and load progress.
 */
package com.tordenix.rum.android.sdk.webbridge;

import android.webkit.WebView;

public interface WebViewChecker {

    boolean isSupported();

    boolean isValidWebView(WebView webView);

    boolean isValidIdentity(String identity);

    boolean isValidUrl(String url);

    boolean isValidProgress(int progress);

}
