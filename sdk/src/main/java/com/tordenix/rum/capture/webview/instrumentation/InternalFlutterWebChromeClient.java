package com.tordenix.rum.capture.webview.instrumentation;

import android.webkit.WebChromeClient;

/**
 * Flutter (webview_flutter) 的 SecureWebChromeClient 的包装: Flutter 插件不在 SDK 的编译依赖中,
 * 这里与 {@link InternalWebChromeClient} 相同, 把回调转给 Flutter 的 client
 */
public class InternalFlutterWebChromeClient extends InternalWebChromeClient {

    /**
     * Only forwards to the parent constructor, so every callback reaches the Flutter client
     * through the same delegate path as a plain client.
     */
    public InternalFlutterWebChromeClient(Instrumentation instrumentation, WebChromeClient client) {
        super(instrumentation, client);
    }
}
