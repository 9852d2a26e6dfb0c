package com.tordenix.rum.android.sdk.g0;

import android.webkit.WebView;

public interface WebViewGuard {

    boolean canGoBack(final WebView view);

    boolean isReady();

    boolean isBlockedUrl(final String url);

    boolean isAllowedUrl(final String url);

    boolean isErrorCode(final int code);
}
