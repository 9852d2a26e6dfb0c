/*
 * Capture service registered as "h5" that forwards WebView events to instrumentation objects.
 * Static bridge methods exist for the standard Android WebView and for the X5 WebView. Each bridge
 * checks the static instance, which onInstall sets and onUninstall clears, and then calls
 * Instrumentation or X5WebViewInstrumentation. The X5 instrumentation is built only when
 * X5Availability reports X5 at install time. A config change disposes all standard instrumentation
 * and refreshes the X5 bridges.
 */
package com.tordenix.rum.android.sdk.webview6;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.webview3.X5Availability;
import com.tordenix.rum.android.sdk.webview3.X5WebViewInstrumentation;
import com.tordenix.rum.capture.webview.instrumentation.Instrumentation;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.util.Map;

public class WebViewCaptureService extends BaseCaptureService {

    public static final String LOG_TAG = WebViewTags.TAG + " [CaptureService]";

    /**
     * Non-null only between onInstall and onUninstall. While it is null, every static bridge
     * returns without doing anything.
     */
    public static WebViewCaptureService instance;

    public final WebViewCapturePipeline webViewPipeline;

    public Instrumentation instrumentation;
    public X5WebViewInstrumentation x5Instrumentation;

    /**
     * Builds the WebViewCapturePipeline that the constructor's cast requires.
     */
    public static WebViewCaptureService create(SdkConfig rumConfig, OtelTracer exporter) {
        final WebViewCapturePipeline pipeline = new WebViewCapturePipeline(rumConfig, exporter);
        return new WebViewCaptureService(rumConfig, exporter, pipeline);
    }

    public WebViewCaptureService(SdkConfig rumConfig, OtelTracer exporter, ICapturePipeline<?> pipeline) {
        super(rumConfig, exporter, pipeline);
        // Any pipeline that is not a WebViewCapturePipeline makes this cast throw
        // ClassCastException.
        this.webViewPipeline = (WebViewCapturePipeline) pipeline;
    }

    @Override
    public String captureName() {
        return "h5";
    }

    @Override
    public String captureType() {
        return "h5";
    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        // Built from the settings held by the base service, and rebuilt on every install.
        this.instrumentation = new Instrumentation(this.settings);

        // X5 instrumentation (only when X5 available)
        if (X5Availability.isX5Available()) {
            // Stays null when X5 is unavailable, and x5CommonCheck then rejects every X5 bridge
            // call.
            this.x5Instrumentation = new X5WebViewInstrumentation(this.settings);
            RumLogger.debug(LOG_TAG, "<onInstall> X5 WebView support enabled");
        }

        // Set last, so the static bridges only see an instance whose instrumentation fields are
        // already assigned.
        instance = this;
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        // Only the static reference is cleared. The instrumentation fields keep their objects.
        instance = null;
    }

    @Override
    public void onCaptureConfigChanged(CaptureConfig captureConfig) {
        // The base class handles the new config first. Then the standard instrumentation is
        // disposed and the X5 bridges are refreshed.
        super.onCaptureConfigChanged(captureConfig);
        if (this.instrumentation != null) {
            this.instrumentation.disposeAll();
        }
        if (this.x5Instrumentation != null) {
            this.x5Instrumentation.updateBridgesConfig();
        }
    }

    // region Android WebView bridge

    public static void captureEvent(View webView, String url, Map<String, String> additionalHttpHeaders) {
        // The extra HTTP headers are not used; only the URL is forwarded.
        if (!commonCheck(webView)) {
            return;
        }
        instance.onUrlChanged((WebView) webView, url);
    }

    public static void captureEvent(View webView, String data, String mimeType, String encoding) {
        if (!commonCheck(webView)) {
            return;
        }
        // For this overload the data string itself is passed where the other overloads pass a URL.
        instance.onUrlChanged((WebView) webView, data);
    }

    public static void captureEvent(View webView, String url, String data, String mimeType, String encoding, String historyUrl) {
        if (!commonCheck(webView)) {
            return;
        }
        // The base URL is forwarded. The data, MIME type, encoding and history URL are not used.
        instance.onUrlChanged((WebView) webView, url);
    }

    public static void captureEvent(View webView, String url, byte[] postData) {
        if (!commonCheck(webView)) {
            return;
        }
        // The POST body is not used; only the URL is forwarded.
        instance.onUrlChanged((WebView) webView, url);
    }

    public static void reportProgress(WebView webView, int newProgress) {
        if (!commonCheck(webView)) {
            return;
        }
        instance.recordProgress(webView, newProgress);
    }

    public static void bindViewClient(WebView webView, WebViewClient webViewClient) {
        if (!commonCheck(webView)) {
            return;
        }
        instance.attachViewClient(webView, webViewClient);
    }

    public static void bindChromeClient(WebView webView, WebChromeClient webChromeClient) {
        if (!commonCheck(webView)) {
            return;
        }
        instance.attachChromeClient(webView, webChromeClient);
    }

    /**
     * The checks run in order: instance, then null, then type. A true result therefore guarantees
     * that the callers' cast to WebView succeeds.
     */
    public static boolean commonCheck(View view) {
        if (instance == null) {
            RumLogger.debug(LOG_TAG, "<commonCheck> capture service is not supported now. sdk may not be started or service is down");
            return false;
        }
        if (view == null) {
            RumLogger.warning(LOG_TAG, "<commonCheck> webview is null");
            return false;
        }
        // Any View that is not a WebView is rejected here.
        if (!(view instanceof WebView)) {
            RumLogger.warning(LOG_TAG, "<commonCheck> view should be an instance of webview");
            return false;
        }
        return true;
    }

    // endregion

    // region X5 WebView bridge

    public static void captureX5Event(com.tencent.smtt.sdk.WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        if (!x5CommonCheck(webView)) {
            return;
        }
        instance.x5Instrumentation.initWebView(webView, url);
    }

    public static void captureX5Event(com.tencent.smtt.sdk.WebView webView, String data, String mimeType, String encoding) {
        if (!x5CommonCheck(webView)) {
            return;
        }
        // As with the standard bridge, the data string is passed in the URL argument.
        instance.x5Instrumentation.initWebView(webView, data);
    }

    public static void captureX5Event(com.tencent.smtt.sdk.WebView webView, String url, String data, String mimeType, String encoding, String historyUrl) {
        if (!x5CommonCheck(webView)) {
            return;
        }
        instance.x5Instrumentation.initWebView(webView, url);
    }

    public static void captureX5Event(com.tencent.smtt.sdk.WebView webView, String url, byte[] postData) {
        if (!x5CommonCheck(webView)) {
            return;
        }
        instance.x5Instrumentation.initWebView(webView, url);
    }

    public static void reportX5Progress(com.tencent.smtt.sdk.WebView webView, int newProgress) {
        if (!x5CommonCheck(webView)) {
            return;
        }
        instance.x5Instrumentation.onProgressChanged(webView, newProgress);
    }

    public static void bindX5ViewClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebViewClient webViewClient) {
        if (!x5CommonCheck(webView)) {
            return;
        }
        instance.x5Instrumentation.onSetWebViewClient(webView, webViewClient);
    }

    public static void bindX5ChromeClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebChromeClient webChromeClient) {
        if (!x5CommonCheck(webView)) {
            return;
        }
        instance.x5Instrumentation.onSetWebChromeClient(webView, webChromeClient);
    }

    /**
     * No type check is needed because the parameter is already the X5 type. Instead, the X5
     * instrumentation must exist.
     */
    public static boolean x5CommonCheck(com.tencent.smtt.sdk.WebView view) {
        if (instance == null) {
            RumLogger.debug(LOG_TAG, "<x5CommonCheck> capture service is not supported now. sdk may not be started or service is down");
            return false;
        }
        if (view == null) {
            RumLogger.warning(LOG_TAG, "<x5CommonCheck> x5 webview is null");
            return false;
        }
        // Null when X5 was not available at install time, which makes every X5 bridge a no-op.
        if (instance.x5Instrumentation == null) {
            RumLogger.warning(LOG_TAG, "<x5CommonCheck> x5 instrumentation is not initialized, X5 SDK may not be available");
            return false;
        }
        return true;
    }

    // endregion

    public final void recordUrlEvent(WebView webView, String url) {
        // Guards against calls made before onInstall has built the instrumentation.
        if (this.instrumentation == null) {
            return;
        }
        this.instrumentation.initWebView(webView, url);
    }

    /**
     * Every standard captureEvent overload ends here, and this method only delegates to
     * recordUrlEvent.
     */
    public final void onUrlChanged(WebView webView, String url) {
        this.recordUrlEvent(webView, url);
    }

    public final void recordProgress(WebView webView, int newProgress) {
        if (this.instrumentation == null) {
            return;
        }
        this.instrumentation.onProgressChanged(webView, newProgress);
    }

    public final void attachViewClient(WebView webView, WebViewClient webViewClient) {
        if (this.instrumentation == null) {
            return;
        }
        this.instrumentation.hookWebViewClient(webView, webViewClient);
    }

    public final void attachChromeClient(WebView webView, WebChromeClient webChromeClient) {
        if (this.instrumentation == null) {
            return;
        }
        this.instrumentation.hookWebChromeClient(webView, webChromeClient);
    }


}
