/*
 * Holds per-WebView state kept in SessionCache: the cache key, the JavaScript-interface and
 * injection flags, the last load progress and URL, the JavaScript bridge, and weak references to
 * the WebView and its clients. The weak references keep the static cache from holding views and
 * clients alive, so getters may return null once they are collected. The bridge is held by a plain
 * strong reference.
 */
package com.tordenix.rum.android.sdk.websession;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.jsbridge.WebViewJavaScriptBridge;

import java.lang.ref.WeakReference;

public class WebViewSession {
    public String key;
    public boolean jsInterfaceAdded;
    public WeakReference<WebView> webView;
    public WeakReference<WebViewClient> webViewClient;
    public WeakReference<WebChromeClient> webChromeClient;

    public WebViewJavaScriptBridge bridge;
    public boolean injected;
    public int progress;
    public String url;

    /**
     * url, bridge and the client references start null; the client getters handle a reference that
     * was never set by returning null.
     */
    public WebViewSession(WebView webView, String key) {
        this.key = key;
        this.jsInterfaceAdded = false;
        this.webView = new WeakReference<>(webView);
        this.injected = false;
        this.progress = 0;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = new WeakReference<>(webViewClient);
    }

    public WebViewClient getWebViewClient() {
        if (this.webViewClient == null) {
            return null;
        } else {
            return this.webViewClient.get();
        }
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = new WeakReference<>(webChromeClient);
    }

    public WebChromeClient getWebChromeClient() {
        if (this.webChromeClient == null) {
            return null;
        } else {
            return this.webChromeClient.get();
        }
    }

    public WebViewJavaScriptBridge getBridge() {
        return this.bridge;
    }

    public void setBridge(WebViewJavaScriptBridge bridge) {
        this.bridge = bridge;
    }
}
