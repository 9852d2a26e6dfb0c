// Stand-in: compile-time copy of Tencent X5's com.tencent.smtt.sdk.WebViewClient.
package com.tencent.smtt.sdk;

public class WebViewClient {
}
