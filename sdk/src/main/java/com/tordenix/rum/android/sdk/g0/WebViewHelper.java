/*
 * Declares script injection, HTML retrieval, JavaScript string encoding and the inject-or-not
 * decision from the injected flag, progress and URL changes.
 */
package com.tordenix.rum.android.sdk.g0;

import android.webkit.WebView;

import java.io.IOException;

public interface WebViewHelper {

    void injectScript(final WebView view, final String identity);

    String getHtml(final WebView view) throws IOException;

    String encodeForJs(final String value);

    boolean shouldInject(final boolean injected, final int newProgress, final int lastProgress, final String newUrl, final String lastUrl);
}
