/*
 * Attaches monitoring to one WebView. The constructor records the original user agent, turns on
 * the settings the bridge needs and registers a JavaScript bridge object; start then installs the
 * SDK's WebViewClient and two layout listeners. The listeners remove the view from
 * CaptureWebViewService's shared set whenever a layout pass finds it not visible. updateConfig
 * passes config changes on to the bridge.
 */
package com.tordenix.rum.capture.webview;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.annotation.VisibleForTesting;

import com.tordenix.rum.core.Constants;
import com.tordenix.rum.core.Options;

public class WebViewInstrumentation {

    public static final String TAG = "WebViewInstrumentation";

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public final WebView webView;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public final String userAgent;

    private final ALRBridgeInterface bridgeInterface;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewInstrumentation(Options options, WebView webView) {
        // Read before any settings change, so it holds the user agent the WebView had when it was
        // instrumented.
        userAgent = webView.getSettings().getUserAgentString();
        bridgeInterface = new ALRBridgeInterface(options, webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Keeps pages loaded from file URLs from reading content of any origin, even though
        // JavaScript is switched on above.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.addJavascriptInterface(bridgeInterface, Constants.ALI_WEB_VIEW_JAVASCRIPT_BRIDGE);

        this.webView = webView;
    }

    public void start() {
        webView.setWebViewClient(new AlrRumWebViewClient(this));

        // Both listeners check visibility after layout, and either one firing for a hidden view
        // removes it. A later load adds the view back through setupWebView.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i(TAG, "onGlobalLayout: webview id: " + webView.getId() + ", getVisibility: " + webView.getVisibility());
                if(webView.getVisibility() != View.VISIBLE) {
                    CaptureWebViewService.webViewList.remove(webView);
                }
            }
        });

        webView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Log.i(TAG, "addOnLayoutChangeListener: webview id: " + v.getId() + ", getVisibility: " + v.getVisibility());
            if(v.getVisibility() != View.VISIBLE) {
                CaptureWebViewService.webViewList.remove(webView);
            }
        });

    }

    public void updateConfig() {
        bridgeInterface.updateConfigToWebView();
    }

    public String getUserAgent() {
        return userAgent;
    }
}
