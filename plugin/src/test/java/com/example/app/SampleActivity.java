/*
 * An activity whose onClick(View) holds one call site of each kind the class adapter hooks: a
 * replaced call (OkHttpClient.Builder.build()), a WebView call hooked before it runs, and a hook
 * after URL.openConnection(). onClick itself gets the entry hook.
 */
package com.example.app;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import okhttp3.OkHttpClient;

// An app class for AlibabacloudRumClassAdapterTest (and for InstrumentClassesExample to work on).
public class SampleActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        WebView webView = new WebView(this);
        webView.loadUrl("https://example.com", new HashMap<>());
        try {
            new URL("https://example.com").openConnection();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
