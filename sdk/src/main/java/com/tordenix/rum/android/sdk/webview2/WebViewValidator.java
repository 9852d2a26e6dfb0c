package com.tordenix.rum.android.sdk.webview2;

import android.os.Build;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.webbridge.WebViewBridge;
import com.tordenix.rum.android.sdk.webbridge.WebViewChecker;

public class WebViewValidator implements WebViewChecker {
    public static final String LOG_TAG = "WebView [WebViewValidator]";
    public static final int MIN_SDK_VERSION = 19;
    public final WebViewBridge bridge;

    /**
     * Constructor
     *
     * @param bridge WebViewBridge instance
     */
    public WebViewValidator(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Whether the current SDK version supports WebView injection
     *
     * @return Whether supported
     */
    @Override
    public boolean isSupported() {
        boolean supported = Build.VERSION.SDK_INT >= MIN_SDK_VERSION;
        if (!supported) {
            RumLogger.warning(
                    LOG_TAG,
                    "<enableWebViewInjection> webview injection not supported. SDK_INT: %d,"
                            + " required: %d",
                    Build.VERSION.SDK_INT,
                    MIN_SDK_VERSION);
        }
        return supported;
    }

    /**
     * Check that the WebView is non-null and has a valid identity
     *
     * @param webView WebView instance
     * @return Whether the WebView is valid
     */
    @Override
    public boolean isAttached(WebView webView) {
        if (webView == null) {
            RumLogger.warning(LOG_TAG, "<isValidWebView> webview is null", new Object[] {});
            return false;
        }

        String identity = bridge.getPageUrl(webView);
        if (!isAllowedUrl(identity)) {
            RumLogger.warning(
                    LOG_TAG,
                    "<isValidWebView> webview identity invalid: %s",
                    new Object[] {identity});
            return false;
        }
        return true;
    }

    /**
     * Is allowed URL. In this SDK, we allow all non-empty URLs for loading.
     *
     * @param url URL address
     * @return Whether allowed
     */
    @Override
    public boolean isAllowedUrl(String url) {
        return !Utils.isNullOrEmpty(url);
    }

    /**
     * Is blocked URL. In this SDK, we block all non-empty URLs for injection.
     *
     * @param url URL address
     * @return Whether blocked
     */
    @Override
    public boolean isBlockedUrl(String url) {
        return !Utils.isNullOrEmpty(url);
    }

    /**
     * Is valid status. In this SDK, we consider the status valid when it is between 0 and 100.
     *
     * @param status Status code
     * @return Whether valid
     */
    @Override
    public boolean isValidStatus(int status) {
        return status >= 0 && status <= 100;
    }
}
