package com.tordenix.rum.android.sdk.webbridge;

import android.webkit.WebView;

public interface WebViewChecker {

    boolean isSupported();

    boolean isAttached(WebView webView);

    boolean isAllowedUrl(String url);

    boolean isBlockedUrl(String url);

    boolean isValidStatus(int status);

}
