/*
 * Declares the WebView operations routed through one abstraction: reading the JavaScript setting,
 * URL and an identity string, loading URLs, running scripts with a result callback, adding
 * JavaScript interfaces, toggling debugging and JavaScript, and intercepting a request as a
 * stream. interceptRequest passes IOException on to its caller.
 */
package com.tordenix.rum.android.sdk.g0;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public interface WebViewCallbacks {

    boolean isJavaScriptEnabled(final WebView view);

    String getOriginalUrl(final WebView view);

    String getIdentity(final WebView view);

    void loadUrl(final WebView view, final String url);

    void evaluateJavascript(final WebView view, final String script, final ValueCallback<String> callback);

    void addJavascriptInterface(final WebView view, final Object object, final String name);

    void setDebugEnabled(final boolean enabled);

    void setJavaScriptEnabled(final WebView view, final boolean enabled);

    InputStream interceptRequest(final WebView view, final String url) throws IOException;
}
