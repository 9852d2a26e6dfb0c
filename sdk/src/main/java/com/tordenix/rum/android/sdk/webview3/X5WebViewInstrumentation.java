/*
 * Hooks X5 WebViews so that a monitoring script runs in every page they load. When the app sets a
 * client or calls initWebView, the view's state is fetched or created, a JavaScriptBridge is added
 * once, and the app's clients are wrapped in delegating clients that hold the app's own client. On
 * each progress change the page's original URL and progress are compared with the stored ones to
 * decide whether to inject the asset script again. updateBridgesConfig pushes the current
 * configuration to every installed bridge.
 */
package com.tordenix.rum.android.sdk.webview3;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.a1.ViewIdentity;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.core.CommonConstants;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.webview5.ConfigBuilder;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public class X5WebViewInstrumentation {
    public static final String LOG_TAG = "WebView [X5Instrumentation]";
    public static final String SCRIPT_ASSET_NAME = "webview-sdk.js";

    /**
     * Passed to every JavaScriptBridge this instance creates.
     */
    public final SdkConfig config;

    public X5WebViewInstrumentation(SdkConfig config) {
        this.config = config;
    }

    /**
     * Walks the shared registry and asks each bridge to resend its configuration; states created
     * without a bridge, such as those made only by onProgressChanged, are skipped.
     */
    public void updateBridgesConfig() {
        Map<String, WebViewState> states = WebViewStateRegistry.getStates();
        if (states == null || states.isEmpty()) {
            return;
        }

        for (Map.Entry<String, WebViewState> entry : states.entrySet()) {
            WebViewState state = entry.getValue();
            if (state == null) {
                continue;
            }
            JavaScriptBridge bridge = state.getBridge();
            if (bridge == null) {
                continue;
            }

            bridge.updateConfigToWebView();
        }
    }

    /**
     * Stores the app's client in the state so initWebView can wrap it later, then makes sure the
     * bridge is installed.
     */
    public void onSetWebViewClient(WebView webView, WebViewClient client) {
        if (webView == null) {
            return;
        }

        String identity = ViewIdentity.getIdentity(webView);
        RumLogger.verbose(LOG_TAG, "<setWebViewClient> start, identity: %s", identity);

        WebViewState state = WebViewStateRegistry.getOrCreateState(webView);
        state.setWebViewClient(client);
        installBridge(webView);

        RumLogger.verbose(LOG_TAG, "<setWebViewClient> end, identity: %s", identity);
    }

    /**
     * Does for the chrome client what onSetWebViewClient does for the page client.
     */
    public void onSetWebChromeClient(WebView webView, WebChromeClient client) {
        if (webView == null) {
            return;
        }
        String identity = ViewIdentity.getIdentity(webView);
        RumLogger.verbose(LOG_TAG, "<setWebChromeClient> start, identity: %s", identity);

        WebViewState state = WebViewStateRegistry.getOrCreateState(webView);
        state.setWebChromeClient(client);
        installBridge(webView);

        RumLogger.verbose(LOG_TAG, "<setWebChromeClient> end, identity: %s", identity);
    }

    public void initWebView(WebView webView, String url) {
        if (webView == null) {
            RumLogger.error(LOG_TAG, "<initWebView> webview is invalid");
            return;
        }
        String identity = ViewIdentity.getIdentity(webView);
        // Stops here rather than registering a state under a null or empty key.
        if (identity == null || identity.isEmpty()) {
            RumLogger.error(LOG_TAG, "<initWebView> webview identity invalid: %s", identity);
            return;
        }
        RumLogger.verbose(LOG_TAG, "<initWebView> start, identity: %s, url: %s", identity, url);

        WebViewState state = WebViewStateRegistry.getOrCreateState(webView);
        // add the JavascriptInterface before wrapping the clients
        installBridge(webView);

        // Wraps the stored app client, which may be null, and skips wrapping when the stored
        // client is already a delegating wrapper, so wrappers are not nested.
        if (!(state.getWebViewClient() instanceof DelegatingWebViewClient)) {
            WebViewClient clientToSet = new DelegatingWebViewClient(state.getWebViewClient());
            webView.setWebViewClient(clientToSet);
        }
        if (!(state.getWebChromeClient() instanceof DelegatingWebChromeClient)) {
            // The chrome wrapper receives this instance as well as the app's chrome client.
            WebChromeClient clientToSet = new DelegatingWebChromeClient(this, state.getWebChromeClient());
            webView.setWebChromeClient(clientToSet);
        }
        RumLogger.verbose(LOG_TAG, "<initWebView> end, identity: %s", identity);
    }

    public void onProgressChanged(final WebView view, final int newProgress) {
        RumLogger.verbose(LOG_TAG, "<onProgressChanged> start");
        if (view == null) {
            RumLogger.error(LOG_TAG, "<onProgressChanged> webview is invalid");
            return;
        }

        // Values outside 0 to 100 are dropped before they can overwrite the stored progress.
        if (newProgress < 0 || newProgress > 100) {
            RumLogger.error(LOG_TAG, "<onProgressChanged> invalid progress: %d", newProgress);
            return;
        }

        String identity = ViewIdentity.getIdentity(view);
        if (identity == null || identity.isEmpty()) {
            RumLogger.error(LOG_TAG, "<onProgressChanged> webview identity invalid: %s", identity);
            return;
        }

        RumLogger.verbose(LOG_TAG, "<onProgressChanged> identity: %s, progress: %d", identity, newProgress);

        // With no original URL there is nothing to compare against, so neither injection nor a
        // state update happens.
        final String newUrl = view.getOriginalUrl();
        if (newUrl == null || newUrl.isEmpty()) {
            RumLogger.debug(LOG_TAG, "<onProgressChanged> webview original url is empty, skip inject script");
            return;
        }

        final WebViewState state = WebViewStateRegistry.getOrCreateState(view);

        // Example: after injecting at progress 100 on URL A, a new load that reports 10 on A
        // injects again, because 10 is below 100.
        boolean shouldInject = shouldInject(state.injected, newProgress, state.progress, newUrl, state.url);
        if (shouldInject) {
            // Clears the flag for this re-injection and logs the values that caused it.
            if (state.injected) {
                state.injected = false;
                RumLogger.verbose(LOG_TAG, "<onProgressChanged> reset injection state, newProgress: %d, state.progress: %d, newUrl: %s, state.url: %s",
                        newProgress, state.progress, newUrl, state.url
                );
            }
            injectScript(view, identity);
            state.injected = true;
        }

        // Saved after every accepted callback, whether or not it injected, so the next call
        // compares against the latest progress and URL.
        state.progress = newProgress;
        state.url = newUrl;
        RumLogger.verbose(LOG_TAG, "<onProgressChanged> end");
    }

    /**
     * Builds "window.__webview_rum=<config JSON>;<wrapped script>" and evaluates it without a
     * result callback. Any failure, such as a missing asset, is logged and swallowed, so callers
     * carry on.
     */
    public final void injectScript(WebView view, String identity) {
        RumLogger.verbose(LOG_TAG, "<injectScript> start, identity: %s", identity);
        try {
            JSONObject map = Utils.mapToJson(ConfigBuilder.buildConfigData());

            String config = "";
            if (map != null) {
                config = map.toString();
            }

            String scriptContent = readSdkScript(view);
            String applyScript = buildInjectedScript(scriptContent);
            String injectionScript = String.format("window.__webview_rum=%s;%s", config, applyScript);

            view.evaluateJavascript(injectionScript, null);
            RumLogger.verbose(LOG_TAG, "<injectScript> inject js success. identity: %s, url: %s", identity, view.getOriginalUrl());
        } catch (Throwable throwable) {
            RumLogger.error(LOG_TAG, "<injectScript> inject js failed. identity: %s, error: %s", identity, throwable.getMessage());
        }

        RumLogger.verbose(LOG_TAG, "<injectScript> end, identity: %s", identity);
    }

    /**
     * Reads the whole asset into memory in 4 KB chunks; try-with-resources closes both streams,
     * including when reading throws. toString decodes the bytes with the platform default charset.
     */
    public final String readSdkScript(WebView webView) throws IOException {
        try (InputStream inputStream = webView.getContext().getAssets().open(SCRIPT_ASSET_NAME);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

            int nRead;
            byte[] data = new byte[1024 * 4]; // 4KB buffer

            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toString();
        }
    }

    /**
     * Wraps the script in a function expression that runs it once the page has a document with
     * createElement and addEventListener. It runs at once if ready; otherwise it waits for
     * DOMContentLoaded while the page is still loading, or else polls. An empty or null script
     * gives an empty string.
     */
    public final String buildInjectedScript(String scriptContent) {
        if (scriptContent == null || scriptContent.isEmpty()) {
            return "";
        }

        // Evaluated inside the page, so executing_date records when the script ran there, not when
        // this string was built. Polling waits min(10 + 5 × retry, 100) ms, which is 10, 15, 20 ms
        // and so on up to 100 ms at retry 18. After 50 retries the script runs anyway. A window
        // load listener runs it again if window.RumSDK is missing or not _initialized.
        String currentTimeExpression = "new Date().toISOString()";
        return "(function(){"
                + "'use strict';"
                + "function isReadyToExecute(){"
                + "if(typeof window==='undefined'){"
                + "window.console.error('[RumSDK] window is undefined');"
                + "return false}"
                + "if(!window.document){"
                + "window.console.error('[RumSDK] document is not ready');"
                + "return false}"
                + "if(!window.document.createElement||!window.document.addEventListener){"
                + "window.console.error('[RumSDK] document.createElement or document.addEventListener not ready');"
                + "return false}"
                + "window.console.log('[RumSDK] ready to execute');"
                + "return true}"
                + "function executeOriginalSDK(){"
                + "try{"
                + "window.executing_date=" + currentTimeExpression + ";"
                + "window.console.log('[RumSDK] Executing original SDK at',window.executing_date);"
                + scriptContent
                + "window.console.log('[RumSDK] Original SDK executed successfully, ',window.executing_date);"
                + "return true}"
                + "catch(error){"
                + "window.console.error('[RumSDK] Failed to execute original SDK:',error);"
                + "return false}}"
                + "function tryExecuteWithDelay(maxRetries,currentRetry){"
                + "maxRetries=maxRetries||50;"
                + "currentRetry=currentRetry||0;"
                + "if(isReadyToExecute()){"
                + "executeOriginalSDK();"
                + "return}"
                + "if(currentRetry>=maxRetries){"
                + "window.console.error('[RumSDK] Max retries reached, forcing execution');"
                + "executeOriginalSDK();"
                + "return}"
                + "var delay=Math.min(10+currentRetry*5,100);"
                + "setTimeout(function(){"
                + "tryExecuteWithDelay(maxRetries,currentRetry+1)},delay)}"
                + "function initializeExecution(){"
                + "if(isReadyToExecute()){"
                + "executeOriginalSDK();"
                + "return}"
                + "if(document.readyState==='loading'){"
                + "document.addEventListener('DOMContentLoaded',function(){"
                + "if(isReadyToExecute()){"
                + "executeOriginalSDK()}"
                + "else{"
                + "tryExecuteWithDelay()}})}"
                + "else{"
                + "tryExecuteWithDelay()}"
                + "window.addEventListener('load',function(){"
                + "if(!window.RumSDK||!window.RumSDK._initialized){"
                + "window.console.error('[RumSDK] Fallback execution on window load');"
                + "executeOriginalSDK()}"
                + "})}"
                + "initializeExecution()"
                + "})();\n"
                + "//# sourceURL=alr_rum_sdk.js";
    }

    /**
     * Injects when nothing has been injected yet, when progress went backwards, or when the URL
     * changed; TextUtils.equals counts two nulls as equal. Example: the stored state is progress
     * 10 on URL A; 30 on A gives false, since 30 is not below 10 and the URLs match, while 30 on
     * URL B gives true.
     */
    public final boolean shouldInject(boolean injected, int newProgress, int lastProgress, String newUrl, String lastUrl) {
        if (!injected) {
            return true;
        }
        return newProgress < lastProgress || !TextUtils.equals(newUrl, lastUrl);
    }

    /**
     * Does its work at most once per state. jsInterfaceAdded is set only after
     * addJavascriptInterface returns, so an attempt that throws is made again on the next call.
     * JavaScript is switched on if the app left it off.
     */
    @SuppressLint({"ObsoleteSdkInt", "SetJavaScriptEnabled"})
    public final void installBridge(WebView webView) {
        WebViewState state = WebViewStateRegistry.getOrCreateState(webView);

        String identity = ViewIdentity.getIdentity(webView);
        RumLogger.verbose(LOG_TAG, "<addJavascriptInterface> start, identity: %s", identity);
        if (state.jsInterfaceAdded) {
            RumLogger.verbose(LOG_TAG, "<addJavascriptInterface> webview has been added javascript interface. identity: %s", identity);
            return;
        }

        if (!webView.getSettings().getJavaScriptEnabled()) {
            webView.getSettings().setJavaScriptEnabled(true);
            RumLogger.verbose(LOG_TAG, "<addJavascriptInterface> enable javascript. identity: %s", identity);
        }

        try {
            JavaScriptBridge bridge = new JavaScriptBridge(config, webView);
            state.setBridge(bridge);

            // Pages reach the bridge under the name held in CommonConstants.bridgeName.
            webView.addJavascriptInterface(bridge, CommonConstants.bridgeName);
            state.jsInterfaceAdded = true;
        } catch (Throwable e) {
            RumLogger.verbose(LOG_TAG, "<addJavascriptInterface> add javascript interface failed. identity: %s, error: %s", identity, e.getMessage());
        }
        RumLogger.verbose(LOG_TAG, "<addJavascriptInterface> end, identity: %s", identity);
    }
}
