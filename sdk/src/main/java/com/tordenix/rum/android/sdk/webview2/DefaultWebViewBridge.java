package com.tordenix.rum.android.sdk.webview2;

import android.annotation.SuppressLint;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.a1.ViewIdentity;
import com.tordenix.rum.android.sdk.webbridge.WebViewBridge;

import java.io.IOException;
import java.io.InputStream;

/**
 * WebView bridge default implementation class, providing basic WebView operation functions
 */

public class DefaultWebViewBridge implements WebViewBridge {

    /**
     * Get WebView identifier
     *
     * @param webView WebView instance
     * @return identifier of the WebView
     */
    @Override
    public String getIdentity(WebView webView) {
        // The identity may be null or empty. WebViewValidator rejects both.
        return ViewIdentity.getIdentity(webView);
    }

    /**
     * Get WebView original URL
     *
     * @param webView WebView instance
     * @return Original URL, null when the WebView is null
     */
    @Override
    public String getOriginalUrl(WebView webView) {
        if (webView == null) {
            return null;
        }
        return webView.getOriginalUrl();
    }

    /**
     * Execute JavaScript code
     *
     * @param webView WebView instance
     * @param script JavaScript code
     * @param callback Callback function
     */
    @Override
    public void evaluateJavascript(
            WebView webView, String script, ValueCallback<String> callback) {
        // A null view or script is dropped silently. A null callback means the evaluation result
        // is discarded.
        if (webView == null || script == null) {
            return;
        }
        webView.evaluateJavascript(script, callback);
    }

    /**
     * Load URL
     *
     * @param webView WebView instance
     * @param url URL address
     */
    @Override
    public void loadUrl(WebView webView, String url) {
        if (webView == null || url == null) {
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * Add JavaScript interface
     *
     * @param webView WebView instance
     * @param object Java object
     * @param name Interface name
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(WebView webView, Object object, String name) {
        // Any null argument skips registration. The object becomes reachable from page script
        // under name only after the next page load.
        if (webView == null || object == null || name == null) {
            return;
        }
        webView.addJavascriptInterface(object, name);
    }

    /**
     * Enable or disable JavaScript on the WebView
     *
     * @param webView WebView instance
     * @param enable Whether to enable JavaScript
     */
    @Override
    public void setJavaScriptEnabled(WebView webView, boolean enable) {
        if (webView == null) {
            return;
        }
        webView.getSettings().setJavaScriptEnabled(enable);
    }

    /**
     * Check if JavaScript is enabled on the WebView
     *
     * @param webView WebView instance
     * @return Whether JavaScript is enabled, false when the WebView is null
     */
    @Override
    public boolean isJavaScriptEnabled(WebView webView) {
        if (webView == null) {
            return false;
        }
        return webView.getSettings().getJavaScriptEnabled();
    }

    /**
     * Enable or disable web contents debugging for all WebViews
     *
     * @param enable Whether to enable debugging
     */
    @Override
    public void setWebContentsDebuggingEnabled(boolean enable) {
        // This is a process-wide switch. It affects every WebView in the app, not a single
        // instance.
        WebView.setWebContentsDebuggingEnabled(enable);
    }

    /**
     * Open an asset through the WebView's context
     *
     * @param webView WebView instance providing the context
     * @param relativePath Asset path to open
     * @return Stream of the asset content
     * @throws IOException when parameters are invalid or the asset cannot be opened
     */
    @Override
    public InputStream openAsset(WebView webView, String relativePath) throws IOException {
        // Unlike the other methods, invalid input raises IOException instead of returning quietly.
        // Callers that handle read failures therefore also cover null input and a missing context.
        if (webView == null
                || webView.getContext() == null
                || relativePath == null) {
            throw new IOException("Invalid parameters for opening asset");
        }
        return webView.getContext().getAssets().open(relativePath);
    }
}
