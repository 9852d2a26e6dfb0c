package com.tordenix.rum.android.sdk.a1;

import android.view.View;

/**
 * WebView 标识: 系统 WebView 与 X5 WebView 共用, 作为会话缓存的 key 与日志中的 identity
 */
public class ViewIdentity {

    /**
     * 获取 WebView 的标识, 形如 类名@identityHashCode
     */
    public static String getIdentity(View webView) {
        // A null view gives a null identity, so keyOf also returns null for it.
        if (webView == null) {
            return null;
        }
        // identityHashCode does not change while the object lives, so the same WebView instance
        // always maps to the same key.
        return webView.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(webView));
    }

    /**
     * 获取 WebView 会话缓存的 key
     */
    public static String keyOf(View webView) {
        return getIdentity(webView);
    }
}
