/*
 * Shared string constants for the plugin: a log-tag prefix, package and class names in
 * slash-separated JVM internal form, and type descriptors in L...; form, so they can be compared
 * directly with names read from bytecode.
 */
package com.tordenix.rum.android.plugin.common;

public class Constants {
    public static final String LOG_TAG_PREFIX = "[ALIBABACLOUD-RUM-PLUGIN] ";
    public static final String ALIBABACLOUD_RUM_PACKAGE = "com/tordenix/rum";
    public static final String ALIBABACLOUD_RUM_SDK_PACKAGE = "com/tordenix/rum/android/sdk";
    public static final String ALIBABACLOUD_RUM_COMMON_PACKAGE = "com/tordenix/rum/android/common";
    public static final String ALIBABACLOUD_RUM_SDK_CLASS = "com/tordenix/rum/android/sdk/。。。";

    public static final String CLASS_NAME_WEBVIEW = "android/webkit/WebView";
    public static final String CLASS_NAME_RN_WEBVIEW = "com/reactnativecommunity/webview/RNCWebView";
    public static final String CLASS_NAME_TENCENT_WEBVIEW = "com/tencent/smtt/sdk/WebView";
    public static final String CLASS_NAME_WEB_CHROME_CLIENT = "android/webkit/WebChromeClient";
    public static final String IGNORE_ANNOTATION = "Lcom/tordenix/rum/android/sdk/garble/annotation/IgnoreAOP";
    public static final String VIEW_DESC = "Landroid/view/View;";
    public static final String OKHTTP2_DESC = "Lcom/squareup/okhttp/OkHttpClient;";
    /**
     * Matches the start of synthetic accessor method names such as access$000, which give nested
     * classes reach into private members.
     */
    public static final String INNER_CLASS_METHOD_PREFIX = "access$";
}
