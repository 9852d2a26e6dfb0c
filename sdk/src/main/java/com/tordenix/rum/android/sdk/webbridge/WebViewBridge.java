/*
 * Declares the WebView operations an implementation must supply: identity and URL lookup,
 * JavaScript evaluation and interfaces, URL loading, JavaScript and debugging switches, and asset
 * reading.
 */
package com.tordenix.rum.android.sdk.webbridge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public interface WebViewBridge {

    String getIdentity(WebView webView);

    String getOriginalUrl(WebView webView);

    void evaluateJavascript(WebView webView, String script, ValueCallback<String> valueCallback);

    void loadUrl(WebView webView, String url);

    void addJavascriptInterface(WebView webView, Object anyObject, String name);

    void setJavaScriptEnabled(WebView webView, boolean enabled);

    boolean isJavaScriptEnabled(WebView webView);

    void setWebContentsDebuggingEnabled(boolean enabled);

    /**
     * Reading an asset can fail with IOException, which callers must handle.
     */
    InputStream openAsset(WebView webView, String relativePath) throws IOException;

}
