// Stand-in: compile-time copy of Tencent X5's com.tencent.smtt.sdk.WebChromeClient, with only the members the SDK calls.
package com.tencent.smtt.sdk;

public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }
}
