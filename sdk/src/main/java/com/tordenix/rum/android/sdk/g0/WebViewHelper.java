package com.tordenix.rum.android.sdk.g0;

import android.webkit.WebView;

import java.io.IOException;

public interface WebViewHelper {

    void injectScript(final WebView view, final String script);

    String getHtml(final WebView view) throws IOException;

    String encodeForJs(final String value);

    boolean recordEvent(final boolean enabled, final int type, final int code, final String name, final String value);
}
