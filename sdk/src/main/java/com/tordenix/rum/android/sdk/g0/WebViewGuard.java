/*
 * Declares yes-or-no checks on a WebView, SDK support, URLs, identity strings and progress values.
 */
package com.tordenix.rum.android.sdk.g0;

import android.webkit.WebView;

public interface WebViewGuard {

    boolean isValidWebView(final WebView view);

    boolean isSupported();

    boolean isValidUrl(final String url);

    boolean isValidIdentity(final String identity);

    boolean isValidProgress(final int progress);
}
