/*
 * Receives JSON messages posted by page script in an X5 WebView and routes them by their "type":
 * events go to the message processor, and config requests are answered by evaluating a script back
 * in the page. All script evaluation is queued on the executor and looks the WebView up through a
 * weak reference when it runs.
 */
package com.tordenix.rum.android.sdk.webview3;

import android.webkit.JavascriptInterface;

import com.tordenix.rum.android.sdk.a1.ViewIdentity;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.hooks.StringSink;
import com.tordenix.rum.android.sdk.hooks.StringTransformer;
import com.tordenix.rum.android.sdk.hooks.TaskExecutor;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.webview5.ConfigBuilder;
import com.tordenix.rum.android.sdk.webview5.EventProcessor;
import com.tordenix.rum.android.sdk.webview5.MainThreadExecutor;
import com.tordenix.rum.android.sdk.webview5.MessageProcessor;
import com.tencent.smtt.sdk.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * X5 WebView 的 JS bridge (ALRBridge): 与系统 WebView 的 WebViewJavaScriptBridge 同一协议
 */
public class JavaScriptBridge {
    public static final String TAG = "WebView [X5JavaScriptBridge]";

    /**
     * Weak, so the bridge does not keep the WebView reachable; evaluate checks for a cleared
     * reference.
     */
    public final WeakReference<WebView> webViewRef;
    public final TaskExecutor executor;
    public final StringSink messageProcessor;
    public final StringTransformer configBuilder;

    public JavaScriptBridge(SdkConfig config, WebView webView) {
        this.webViewRef = new WeakReference<>(webView);
        this.executor = new MainThreadExecutor();
        // The processor is bound to the identity of the WebView given at construction.
        this.messageProcessor = new MessageProcessor(new EventProcessor(), executor, ViewIdentity.getIdentity(webView));
        this.configBuilder = new ConfigBuilder(config);
    }

    @JavascriptInterface
    public void postMessage(String data) {
        RumLogger.verbose(TAG, "<postMessage> data: %s", data);
        // Malformed JSON, a missing key or an exception from the processor is caught and logged,
        // so nothing is thrown back to page script.
        try {
            JSONObject json = new JSONObject(data);
            String type = json.getString("type");
            switch (type) {
                case "event":
                    messageProcessor.processEvent(json.getString("data"));
                    break;
                case "getConfig":
                    // For {"type":"getConfig","callback_id":"7"}, processGetConfig("7") runs first
                    // and then the script built for "7" is queued for the page.
                    String callbackId = json.getString("callback_id");
                    messageProcessor.processGetConfig(callbackId);
                    evaluate(configBuilder.buildGetConfigScript(callbackId));
                    break;
                default:
                    RumLogger.warning(TAG, "The type: %s, not support.", type);
            }
        } catch (Exception ex) {
            RumLogger.error(TAG, "<postMessage> error: %s", ex.getMessage());
        }
    }

    public void updateConfigToWebView() {
        RumLogger.verbose(TAG, "UpdateConfigToWebView");
        evaluate(configBuilder.buildUpdateConfigScript());
    }

    public final void evaluate(final String script) {
        executor.execute(() -> {
            // The reference is read inside the task, so a WebView collected between queuing and
            // running is skipped.
            WebView webView = webViewRef.get();
            if (webView == null) {
                RumLogger.warning(TAG, "<evaluate> webView has been garbage collected, skip processing");
                return;
            }
            webView.evaluateJavascript(script, null);
        });
    }
}
