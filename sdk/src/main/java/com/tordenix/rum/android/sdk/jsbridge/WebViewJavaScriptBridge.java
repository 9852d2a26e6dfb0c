/*
 * Lets page JavaScript talk to the SDK through postMessage, which reads a JSON message and
 * dispatches on its "type". An "event" hands its data string to the message processor. A
 * "getConfig" notifies the processor, then builds a script for that callback id and has the
 * executor evaluate it in the WebView. updateConfig pushes an update-config script the same way.
 * The WebView is held only weakly, so each step re-reads it and skips the work once it is gone;
 * scripts use evaluateJavascript on API 19 and later and loadUrl below that.
 */
package com.tordenix.rum.android.sdk.jsbridge;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.hooks.MapEnricher;
import com.tordenix.rum.android.sdk.hooks.StringSink;
import com.tordenix.rum.android.sdk.hooks.StringTransformer;
import com.tordenix.rum.android.sdk.hooks.TaskExecutor;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.webbridge.WebViewBridge;
import com.tordenix.rum.android.sdk.webview2.DefaultWebViewBridge;
import com.tordenix.rum.android.sdk.webview5.ConfigBuilder;
import com.tordenix.rum.android.sdk.webview5.EventProcessor;
import com.tordenix.rum.android.sdk.webview5.MainThreadExecutor;
import com.tordenix.rum.android.sdk.webview5.MessageProcessor;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class WebViewJavaScriptBridge {
    public static final String TAG = "WebView [JavaScriptBridge]";

    public final StringSink messageProcessor;
    public final WebViewBridge identityResolver;
    // Weak so the bridge does not keep the WebView alive; getWebView returns null after it is
    // collected.
    public final WeakReference<WebView> webViewRef;
    public final StringTransformer configBuilder;
    public final MapEnricher eventProcessor;
    public final TaskExecutor executor;

    public WebViewJavaScriptBridge(StringSink messageProcessor,
                                   WebViewBridge identityResolver,
                                   WebView webView,
                                   StringTransformer configBuilder,
                                   MapEnricher eventProcessor,
                                   TaskExecutor executor) {
        this.messageProcessor = messageProcessor;
        this.identityResolver = identityResolver;
        this.webViewRef = wrapWebView(webView);
        this.configBuilder = configBuilder;
        this.eventProcessor = eventProcessor;
        this.executor = executor;
    }

    public WebViewJavaScriptBridge(SdkConfig settings, WebView webView) {
        this.identityResolver = new DefaultWebViewBridge();
        this.webViewRef = wrapWebView(webView);
        // Identity is read once from the WebView and passed to the MessageProcessor built below.
        String identity = identityResolver.getIdentity(webView);
        this.eventProcessor = new EventProcessor();
        this.executor = new MainThreadExecutor();
        // Built after eventProcessor and executor because it takes both.
        this.messageProcessor = new MessageProcessor(eventProcessor, executor, identity);
        this.configBuilder = new ConfigBuilder(settings);
    }

    public StringSink getMessageProcessor() {
        return messageProcessor;
    }

    public WebViewBridge getIdentityResolver() {
        return identityResolver;
    }

    public WebView getWebView() {
        // Returns null when the WebView was null at construction or has since been collected.
        return null != webViewRef ? webViewRef.get() : null;
    }

    public StringTransformer getConfigBuilder() {
        return configBuilder;
    }

    public MapEnricher getEventProcessor() {
        return eventProcessor;
    }

    public TaskExecutor getExecutor() {
        return executor;
    }

    @JavascriptInterface
    public void postMessage(String data) {
        WebView webView = getWebView();
        if (webView == null) {
            RumLogger.warning(TAG, "<postMessage> webView has been garbage collected, skip processing");
            return;
        }

        RumLogger.verbose(TAG, "<postMessage> start, identity: %s, data: %s", identityResolver.getIdentity(webView), data);
        try {
            // Expects e.g. {"type":"event","data":"..."} or
            // {"type":"getConfig","callback_id":"42"}.
            JSONObject json = new JSONObject(data);
            String type = json.getString("type");
            switch (type) {
                case "event":
                    messageProcessor.processEvent(json.getString("data"));
                    break;
                case "getConfig":
                    handleGetConfig(json.getString("callback_id"));
                    break;
                default:
                    RumLogger.warning(TAG, "The type: %s, not support.", type);
            }
        } catch (Exception ex) {
            RumLogger.error(TAG, "<postMessage> error: %s", ex.getMessage());
        }
    }

    public void updateConfig() {
        RumLogger.verbose(TAG, "UpdateConfigToWebView");

        // The script is built on the caller's thread; only the WebView call is moved onto the
        // executor.
        final String config = configBuilder.buildUpdateConfigScript();

        executor.execute(new Runnable() {
            @SuppressLint("ObsoleteSdkInt")
            @Override
            public void run() {
                // Re-read inside the task because the WebView may be collected before the task
                // runs.
                WebView webView = getWebView();
                if (webView == null) {
                    RumLogger.warning(TAG, "<updateConfigToWebView> webView has been garbage collected, skip processing");
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // A null callback discards the script's result.
                    identityResolver.evaluateJavascript(webView, config, null);
                } else {
                    RumLogger.warning(TAG, "This Android Device may be low than 4.4. The current version of the system does not support the callback method");
                    // Below API 19 the script is run through loadUrl and no result comes back.
                    identityResolver.loadUrl(webView, config);
                }
            }
        });
    }

    public final WeakReference<WebView> wrapWebView(WebView webView) {
        if (null == webView) {
            // A null WebView is still wrapped, so the bridge is built but every later WebView step
            // is skipped.
            RumLogger.warning(TAG, "<init> webView is null, this may cause issues with JavaScript bridge functionality");
        }

        return new WeakReference<>(webView);
    }

    public final void handleGetConfig(String callbackId) {
        // The processor is told about the request before the config script is dispatched.
        messageProcessor.processGetConfig(callbackId);
        requestConfig(callbackId);
    }

    public final void requestConfig(String callbackId) {
        RumLogger.verbose(TAG, "<getConfig> start");
        // The callback id is embedded in the script so the page can match the reply to its
        // request.
        String config = configBuilder.buildGetConfigScript(callbackId);

        executor.execute(new ConfigFetchTask(this, config));
    }

    // Holds the bridge strongly; only the WebView inside it is weak.
    public static class ConfigFetchTask implements Runnable {
        public final WebViewJavaScriptBridge bridge;
        public final String config;

        public ConfigFetchTask(WebViewJavaScriptBridge bridge, String config) {
            this.bridge = bridge;
            this.config = config;
        }

        @SuppressLint("ObsoleteSdkInt")
        @Override
        public void run() {
            WebView webView = bridge.getWebView();
            if (null == webView) {
                RumLogger.warning(TAG, "<getConfig> webView has been garbage collected, skip processing");
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On API 19 and later the script's result arrives in ConfigFetchCallback.
                bridge.identityResolver.evaluateJavascript(webView, config, new ConfigFetchCallback(this));
            } else {
                RumLogger.warning(TAG, "This Android Device may be low than 4.4. The current version of the system does not support the callback method");
                bridge.identityResolver.loadUrl(webView, config);
            }
        }

        public static class ConfigFetchCallback implements ValueCallback<String> {
            public final ConfigFetchTask task;

            public ConfigFetchCallback(ConfigFetchTask task) {
                this.task = task;
            }

            @Override
            public void onReceiveValue(String value) {
                // The result is only logged, with "null" as the identity if the WebView is gone by
                // then.
                WebView webView = task.bridge.getWebView();
                RumLogger.verbose(TAG, "<getConfig> <onReceiveValue> evaluate javascript identity: %s, result: %s",
                        webView != null ? task.bridge.identityResolver.getIdentity(webView) : "null",
                        value);
            }
        }
    }
}
