// Stand-in: compile-time copy of Tencent X5's com.tencent.smtt.sdk.WebSettings, with only the members the SDK calls.
package com.tencent.smtt.sdk;

public class WebSettings {
    private boolean javaScriptEnabled;

    public boolean getJavaScriptEnabled() {
        return javaScriptEnabled;
    }

    public void setJavaScriptEnabled(boolean enabled) {
        javaScriptEnabled = enabled;
    }
}
