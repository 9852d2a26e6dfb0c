/*
 * Holds per-WebView tracking state: its registry key, whether the JavaScript interface was added
 * and the script injected, last URL and progress, and a WebViewState. The view and both clients
 * are held through WeakReference, so the entry doesn't keep them alive and their getters return
 * null once collected or before being set.
 */
package com.tordenix.rum.android.sdk.h0;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import com.tordenix.rum.android.sdk.j0.WebViewState;

public class WebViewEntry {

    public String key;
    public boolean jsInterfaceAdded;
    public WeakReference<WebView> viewRef;
    public String url;
    public boolean injected;
    public WeakReference<WebViewClient> clientRef;
    public WeakReference<WebChromeClient> chromeClientRef;
    public int progress;
    public WebViewState state;


    /**
     * Flags start false and progress at 0; url, clients and state start null.
     */
    public WebViewEntry(WebView view, String key) {
        this.jsInterfaceAdded = false;
        this.viewRef = new WeakReference<>(view);
        this.key = key;
        this.injected = false;
        this.progress = 0;
    }

    public void setWebViewClient(WebViewClient client) {
        this.clientRef = new WeakReference<>(client);
    }

    public WebViewClient getWebViewClient() {
        return clientRef == null ? null : clientRef.get();
    }


    public void setWebChromeClient(WebChromeClient client) {
        this.chromeClientRef = new WeakReference<>(client);
    }

    public WebChromeClient getWebChromeClient() {
        return chromeClientRef == null ? null : chromeClientRef.get();
    }

    public WebViewState getState() {
        return state;
    }

    public void setState(WebViewState state) {
        this.state = state;
    }
}
