package com.tordenix.rum.android.sdk.webbridge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public interface WebViewBridge {

    String getPageUrl(WebView webView);

    String getPageTitle(WebView webView);

    void evaluateJavascript(WebView webView, String script, ValueCallback<String> valueCallback);

    void loadUrl(WebView webView, String url);

    void addJavascriptInterface(WebView webView, Object anyObject, String name);

    void setDebugging(WebView webView, boolean enabled);

    boolean isReady(WebView webView);

    void setLogging(boolean enabled);

    InputStream interceptRequest(WebView webView, String url) throws IOException;

}
