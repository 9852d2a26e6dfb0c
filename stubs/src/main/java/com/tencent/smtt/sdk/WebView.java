// Stand-in: compile-time copy of Tencent X5's com.tencent.smtt.sdk.WebView, with only the members the SDK calls.
// The real X5 library is not served here; the SDK checks for it at run time (X5Availability).
package com.tencent.smtt.sdk;

import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {
    private final WebSettings settings = new WebSettings();

    public WebView(Context context) {
        super(context);
    }

    public WebSettings getSettings() {
        return settings;
    }

    /**
     * Always null here; X5 returns the page's original URL.
     */
    public String getOriginalUrl() {
        return null;
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public void setWebViewClient(WebViewClient client) {
    }

    public void setWebChromeClient(WebChromeClient client) {
    }
}
