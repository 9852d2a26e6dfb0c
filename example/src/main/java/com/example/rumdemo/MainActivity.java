package com.example.rumdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One screen: a button whose click makes an OkHttp3 request, and a WebView that loads a page.
 */
public class MainActivity extends Activity {
    public Button payButton;
    public WebView webView;
    /**
     * Null until the first click; each click replaces it with a new thread, so a join waits only
     * for the latest request.
     */
    public Thread request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String base = "https://" + System.getProperty("rum.example.endpoint");
        LinearLayout layout = new LinearLayout(this);
        payButton = new Button(this);
        payButton.setText("Pay");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request runs off the main thread, since Android rejects network calls made
                // on it.
                request = new Thread(() -> {
                    OkHttpClient client = new OkHttpClient.Builder().build();
                    // Try-with-resources closes the response even when printing fails.
                    try (Response response = client.newCall(new Request.Builder().url(base + "/api/pay").build()).execute()) {
                        System.out.println("example: GET /api/pay -> " + response.code());
                    } catch (Exception e) {
                        System.out.println("example: GET /api/pay failed: " + e);
                    }
                });
                request.start();
            }
        });
        webView = new WebView(this);
        layout.addView(payButton);
        layout.addView(webView);
        setContentView(layout);
        webView.loadUrl(base + "/shop.html");
    }
}
