/*
 * Forwards four X5 WebViewClient callbacks to the app's client and falls back to the base class
 * only when no client was given, adding no behaviour of its own.
 */
package com.tordenix.rum.android.sdk.webview3;

import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * X5 WebViewClient 的包装: 把回调转给 app 设置的 client, 没有时调用 super
 */
public class DelegatingWebViewClient extends WebViewClient {

    /**
     * Null when the app set no client; every override checks it before choosing between the app
     * client and super.
     */
    public final WebViewClient delegate;

    public DelegatingWebViewClient(WebViewClient client) {
        this.delegate = client;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (delegate != null) {
            // The app client's answer is returned unchanged, so it alone decides whether the load
            // is overridden.
            return delegate.shouldOverrideUrlLoading(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
            // Returning here keeps the base handling from also running once the app client has
            // handled the event.
            return;
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (delegate != null) {
            delegate.onPageFinished(view, url);
            return;
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
            return;
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
