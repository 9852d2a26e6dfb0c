package com.tordenix.rum.android.sdk.webbridge;

import android.webkit.WebView;

import java.io.IOException;

public interface WebViewHelper {

    String getPageSource(WebView webView) throws IOException;

    String processScript(String script);

    void injectScript(WebView webView, String script);

    boolean handleResponse(boolean success, int urlIndex, int urlSize, String url, String httpData);
}
