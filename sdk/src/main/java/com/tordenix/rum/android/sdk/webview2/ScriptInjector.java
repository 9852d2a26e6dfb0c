package com.tordenix.rum.android.sdk.webview2;

import android.text.TextUtils;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.webbridge.WebViewBridge;
import com.tordenix.rum.android.sdk.webbridge.WebViewHelper;
import com.tordenix.rum.android.sdk.webview5.ConfigBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Script injector, responsible for loading JS content and injecting it into WebView
 */

public class ScriptInjector implements WebViewHelper {
    public static final String LOG_TAG = "WebView [ScriptInjector]";
    public static final String SCRIPT_ASSET_NAME = "webview-sdk.js";
    public final WebViewBridge bridge;

    /**
     * Constructor
     *
     * @param bridge WebViewBridge instance
     */
    public ScriptInjector(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Get source code of JS script, directly obtained from assets
     *
     * @param webView WebView instance
     * @return JS script source code
     * @throws IOException when IO exception occurs during script reading
     */
    @Override
    public String getScriptSource(WebView webView) throws IOException {
        // Reads the whole asset through the bridge. Both streams are closed by try-with-resources
        // even when reading throws.
        try (InputStream inputStream = bridge.openAsset(webView, SCRIPT_ASSET_NAME);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096];
            int nRead;
            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            // toString() decodes with the platform default charset, which is UTF-8 on Android.
            return buffer.toString();
        }
    }

    /**
     * Decide from the injection state whether the script should be injected
     *
     * @param injected Whether the script has been injected
     * @param newProgress compared against lastProgress
     * @param lastProgress compared against newProgress
     * @param newUrl compared against lastUrl
     * @param lastUrl compared against newUrl
     * @return true when not injected, when newProgress is below lastProgress, or when newUrl and
     *     lastUrl differ
     */
    @Override
    public boolean shouldInject(boolean injected, int newProgress, int lastProgress,
            String newUrl, String lastUrl) {
        // The script is injected the first time, and again when progress drops or the URL changes.
        // For example, progress 100 then 10 on the same URL re-injects, while 30 then 60 does not.
        // TextUtils.equals treats two nulls as equal.
        if (!injected) {
            return true;
        }

        if (newProgress < lastProgress) {
            return true;
        }

        return !TextUtils.equals(newUrl, lastUrl);
    }

    /**
     * Wrap JS content in a loader that runs it once the document is ready
     *
     * @param rawSource Original JS source code
     * @return Wrapped JS source code, or an empty string when the source is empty
     */
    @Override
    public String wrapScript(String rawSource) {
        // An empty source yields an empty loader, so injectScript then only assigns the config
        // object.
        if (Utils.isNullOrEmpty(rawSource)) {
            return "";
        }
        // Runs the source immediately if the DOM APIs exist. Otherwise it waits for
        // DOMContentLoaded, or polls with a delay of 10+5n ms capped at 100. Retries 0..17 wait
        // 945 ms in total and retries 18..49 wait 3200 ms, so execution is forced after about 4.1
        // s. On window load the source runs again unless window.RumSDK._initialized is set, so the
        // SDK script must set that flag to avoid a second run. The newline after rawSource ends
        // any trailing line comment in it.
        String wrapperCode = "(function(){'use strict';"
                + "function isReadyToExecute(){"
                + "if(typeof window==='undefined'){"
                + "window.console.error('[RumSDK] window is undefined');"
                + "return false}"
                + "if(!window.document){"
                + "window.console.error('[RumSDK] document is not ready');"
                + "return false}"
                + "if(!window.document.createElement||!window.document.addEventListener)"
                + "{window.console.error('[RumSDK] document.createElement or"
                + " document.addEventListener not ready');"
                + "return false}"
                + "window.console.log('[RumSDK] ready to execute');"
                + "return true}"
                + "function executeOriginalSDK(){"
                + "try{"
                + "window.executing_date=new Date().toISOString();"
                + "window.console.log('[RumSDK] Executing original SDK at',window.executing_date);"
                + rawSource
                + "\nwindow.console.log('[RumSDK]"
                + " Original SDK executed successfully, ',window.executing_date);"
                + "return true}"
                + "catch(error){"
                + "window.console.error('[RumSDK] Failed to execute original SDK:',error);"
                + "return false}"
                + "}"
                + "function tryExecuteWithDelay(maxRetries,currentRetry){"
                + "maxRetries=maxRetries||50;"
                + "currentRetry=currentRetry||0;"
                + "if(isReadyToExecute()){"
                + "executeOriginalSDK();return}"
                + "if(currentRetry>=maxRetries){"
                + "window.console.error('[RumSDK] Max retries reached, forcing execution');"
                + "executeOriginalSDK();"
                + "return}"
                + "var delay=Math.min(10+currentRetry*5,100);"
                + "setTimeout(function(){"
                + "tryExecuteWithDelay(maxRetries,currentRetry+1)"
                + "},delay)}"
                + "function initializeExecution(){"
                + "if(isReadyToExecute()){"
                + "executeOriginalSDK();return}"
                + "if(document.readyState==='loading'){"
                + "document.addEventListener('DOMContentLoaded',function(){"
                + "if(isReadyToExecute()){"
                + "executeOriginalSDK()}else{"
                + "tryExecuteWithDelay()}})"
                + "}else{"
                + "tryExecuteWithDelay()}"
                + "window.addEventListener('load',function(){"
                + "if(!window.RumSDK||!window.RumSDK._initialized){"
                + "window.console.error('[RumSDK] Fallback execution on window load');"
                + "executeOriginalSDK()"
                + "}"
                + "})}"
                + "initializeExecution()"
                + "})();";
        // sourceURL gives the injected code a name in the browser devtools, so its errors and
        // sources show up under that name.
        return wrapperCode + "\n//# sourceURL=alr_rum_sdk.js";
    }

    /**
     * Inject JS script into WebView
     *
     * @param webView WebView instance
     * @param webviewIdentity WebView identifier
     */
    @Override
    public void injectScript(WebView webView, String webviewIdentity) {
        RumLogger.verbose(
                LOG_TAG,
                "<injectScript> start, identity: %s",
                webviewIdentity);
        try {
            // The config is assigned to window.__webview_rum before the loader, so it already
            // exists when the SDK source first runs. A null map falls back to "{}" to keep the
            // assignment valid JavaScript.
            JSONObject userConfig = Utils.mapToJson(ConfigBuilder.buildConfigData());
            String configStr = "{}";
            if (userConfig != null) {
                configStr = userConfig.toString();
            }
            String source = getScriptSource(webView);
            String processedContent = wrapScript(source);
            processedContent = String.format("window.__webview_rum=%s;%s", configStr, processedContent);
            bridge.evaluateJavascript(webView, processedContent, null);
            RumLogger.verbose(
                    LOG_TAG,
                    "<injectScript> inject js success. identity: %s, url: %s",
                    webviewIdentity,
                    bridge.getOriginalUrl(webView));
        } catch (Throwable throwable) {
            RumLogger.warning(
                    LOG_TAG,
                    "<injectScript> inject js failed. identity: %s, error: %s",
                    webviewIdentity, throwable.getMessage());
        }

        RumLogger.verbose(
                LOG_TAG,
                "<injectScript> end, identity: %s",
                webviewIdentity);
    }
}
