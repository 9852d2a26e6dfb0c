/*
 * Wraps an X5 WebChromeClient so that page progress reaches the app's client, then the
 * instrumentation, then the base class, while title callbacks go only to the app's client when one
 * is set.
 */
package com.tordenix.rum.android.sdk.webview3;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * X5 WebChromeClient 的包装: 把回调转给 app 设置的 client, onProgressChanged 另外交给
 * {@link X5WebViewInstrumentation} 注入脚本
 */
public class DelegatingWebChromeClient extends WebChromeClient {

    public final X5WebViewInstrumentation instrumentation;
    public final WebChromeClient delegate;

    public DelegatingWebChromeClient(X5WebViewInstrumentation instrumentation, WebChromeClient client) {
        this.instrumentation = instrumentation;
        this.delegate = client;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Unlike onReceivedTitle, super runs here even when an app client exists, after both
        // listeners have seen the same progress value.
        if (delegate != null) {
            delegate.onProgressChanged(view, newProgress);
        }
        if (instrumentation != null) {
            instrumentation.onProgressChanged(view, newProgress);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (delegate != null) {
            delegate.onReceivedTitle(view, title);
            return;
        }
        super.onReceivedTitle(view, title);
    }
}
