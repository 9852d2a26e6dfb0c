/*
 * Declares script loading, wrapping and injection, plus shouldInject, which decides from injection
 * state and old and new progress and URL.
 */
package com.tordenix.rum.android.sdk.webbridge;

import android.webkit.WebView;

import java.io.IOException;

public interface WebViewHelper {

    String getScriptSource(WebView webView) throws IOException;

    String wrapScript(String script);

    void injectScript(WebView webView, String identity);

    boolean shouldInject(boolean injected, int newProgress, int lastProgress, String newUrl, String lastUrl);
}
