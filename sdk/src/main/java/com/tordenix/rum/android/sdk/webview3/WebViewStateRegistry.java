/*
 * Maps each WebView's identity string, as ViewIdentity returns it, to its WebViewState in one
 * concurrent map shared by all the instrumentation code. findState only looks a view up, while
 * getOrCreateState adds a fresh state the first time a view is seen. An entry stays until
 * removeState is called with its identity.
 */
package com.tordenix.rum.android.sdk.webview3;

import com.tordenix.rum.android.sdk.a1.ViewIdentity;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewStateRegistry {
    public final static Map<String, WebViewState> states = new ConcurrentHashMap<>();

    public static WebViewState findState(WebView webView) {
        if (webView == null) {
            return null;
        }
        String identity = ViewIdentity.getIdentity(webView);
        return states.get(identity);
    }

    public static WebViewState getOrCreateState(WebView webView) {
        if (webView == null) {
            return null;
        }
        String identity = ViewIdentity.getIdentity(webView);
        WebViewState state = states.get(identity);
        if (state == null) {
            state = new WebViewState(webView, identity);
            states.put(identity, state);
        }

        return state;
    }

    public static void removeState(String identity) {
        if (identity == null) {
            return;
        }
        WebViewStateRegistry.states.remove(identity);
    }

    /**
     * Returns the live map itself, so callers iterate over its current entries.
     */
    public static Map<String, WebViewState> getStates() {
        return states;
    }
}
