/*
 * Keeps the tracking data for one WebView under its identity string: whether the script was
 * injected, the last progress and URL seen, the app's own clients and the JavaScript bridge. The
 * view and the clients are held through weak references, so this record never keeps them alive.
 * Their getters return null both before a value is set and after it has been collected.
 */
package com.tordenix.rum.android.sdk.webview3;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.lang.ref.WeakReference;

public class WebViewState {
    public String identity;
    /**
     * Set true after onProgressChanged runs injectScript, and cleared just before a re-injection.
     */
    public boolean injected;
    /**
     * The last accepted progress, from 0 to 100; a lower new value is read as a fresh page load.
     */
    public int progress;
    public String url;
    public WeakReference<WebView> viewRef;
    // record user set webview client
    public WeakReference<WebViewClient> webViewClientRef;
    // record user set webview chrome client
    public WeakReference<WebChromeClient> webChromeClientRef;
    /**
     * Created once by installBridge and used when the configuration is pushed again to pages.
     */
    public JavaScriptBridge bridge;

    // flag to record whether JavascriptInterface has been added
    public boolean jsInterfaceAdded;

    public WebViewState(WebView webView, String identity) {
        this.identity = identity;
        this.jsInterfaceAdded = false;
        this.viewRef = new WeakReference<>(webView);
        this.injected = false;
        this.progress = 0;
    }

    public void setWebViewClient(WebViewClient client) {
        this.webViewClientRef = new WeakReference<>(client);
    }

    public WebViewClient getWebViewClient() {
        return webViewClientRef == null ? null : webViewClientRef.get();
    }

    public void setWebChromeClient(WebChromeClient client) {
        this.webChromeClientRef = new WeakReference<>(client);
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClientRef == null ? null : webChromeClientRef.get();
    }

    public JavaScriptBridge getBridge() {
        return bridge;
    }

    public void setBridge(JavaScriptBridge bridge) {
        this.bridge = bridge;
    }
}
