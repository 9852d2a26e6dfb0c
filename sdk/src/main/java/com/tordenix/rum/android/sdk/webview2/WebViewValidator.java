package com.tordenix.rum.android.sdk.webview2;

import android.os.Build;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.webbridge.WebViewBridge;
import com.tordenix.rum.android.sdk.webbridge.WebViewChecker;

/**
 * Preconditions for injection. The identity lookup goes through the bridge.
 */
public class WebViewValidator implements WebViewChecker {
    public static final String LOG_TAG = "WebView [WebViewValidator]";
    /**
     * API 19 is the first level with WebView.evaluateJavascript, which injection relies on.
     */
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
    public boolean isValidWebView(WebView webView) {
        // A null view is rejected before the bridge is asked for its identity.
        if (webView == null) {
            RumLogger.warning(LOG_TAG, "<isValidWebView> webview is null");
            return false;
        }

        String identity = bridge.getIdentity(webView);
        if (!isValidIdentity(identity)) {
            RumLogger.warning(
                    LOG_TAG,
                    "<isValidWebView> webview identity invalid: %s",
                    identity);
            return false;
        }
        return true;
    }

    /**
     * Is valid identity. In this SDK, we allow all non-empty identities.
     *
     * @param identity WebView identifier
     * @return Whether allowed
     */
    @Override
    public boolean isValidIdentity(String identity) {
        // Any non-empty identity passes; null and "" are rejected.
        return !Utils.isNullOrEmpty(identity);
    }

    /**
     * Is valid URL. In this SDK, we allow all non-empty URLs for injection.
     *
     * @param url URL address
     * @return Whether valid
     */
    @Override
    public boolean isValidUrl(String url) {
        return !Utils.isNullOrEmpty(url);
    }

    /**
     * Is valid progress. In this SDK, we consider the progress valid when it is between 0 and 100.
     *
     * @param progress Loading progress
     * @return Whether valid
     */
    @Override
    public boolean isValidProgress(int progress) {
        // The range is inclusive and matches WebChromeClient progress. 0 and 100 pass, while -1
        // and 101 are rejected.
        return progress >= 0 && progress <= 100;
    }
}
