/*
 * Routes instrumented WebView page loads through an installed service instance so that monitoring
 * is attached to each WebView before its content loads. The static track methods are the entry
 * points: they forward to the instance stored by onInstall and do nothing once onUninstall has
 * cleared it. Each forwarded load attaches a fresh WebViewInstrumentation, tags the view with it
 * and records the view in a shared weak set. It then calls the matching WebView load method by
 * reflection. On a capture config change, the set is walked to push the new config to each visible
 * tagged WebView and to drop hidden ones.
 */
package com.tordenix.rum.capture.webview;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.VisibleForTesting;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class CaptureWebViewService extends BaseCaptureService {

    private static final String TAG = "CaptureWebViewService";

    private final CaptureWebViewPipeline captureWebViewPipeline;

    /**
     * Weak keys let a WebView that is otherwise unreachable be garbage-collected and leave the set
     * without explicit removal. WebViewInstrumentation's layout listeners also remove views that
     * stop being visible. Because this is a set, a view loaded several times appears only once.
     */
    public static Set<WebView> webViewList = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());

    public static CaptureWebViewService newInstance(Options options, AlibabaCloudOTel otel) {
        return new CaptureWebViewService(options, otel, new CaptureWebViewPipeline(options, otel));
    }

    /**
     * The pipeline must be a CaptureWebViewPipeline; any other ICapturePipeline makes the cast
     * throw ClassCastException during construction.
     */
    public CaptureWebViewService(Options options,  AlibabaCloudOTel otel, ICapturePipeline<?> pipeline) {
        super(options, otel, pipeline);
        this.captureWebViewPipeline = (CaptureWebViewPipeline) pipeline;
    }

    @Override
    public String captureName() {
        return "webview";
    }

    @Override
    public String captureType() {
        return "h5";
    }

    @Override
    public void onInstall(CaptureConfig config) {
        // Stores the static handle that the track methods read; until this runs, they return
        // without instrumenting or loading anything.
        CaptureWebViewService.sInstance = this;
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        CaptureWebViewService.sInstance = null;
    }

    @Override
    public void onCaptureConfigChanged(CaptureConfig config) {
        super.onCaptureConfigChanged(config);

        // iterator allows dropping hidden webviews while walking the set
        Iterator<WebView> iterator = webViewList.iterator();
        while (iterator.hasNext()) {
            WebView webView = iterator.next();
            if(webView.getVisibility() != View.VISIBLE) {
                Log.i(TAG, "onConfigChanged notify delete webview: " + webView.getId());
                iterator.remove();
                continue;
            }
            Log.i(TAG, "onConfigChanged notify webview: " + webView.getId());
            // The tag holds the instrumentation set by setupWebView; a visible view without one is
            // skipped rather than causing a failure.
            WebViewInstrumentation instrumentation = (WebViewInstrumentation) webView.getTag(R.id.alr_webview_id);
            if(null == instrumentation) {
                continue;
            }
            instrumentation.updateConfig();
        }
    }

    private static CaptureWebViewService sInstance;

    @VisibleForTesting
    protected void onLoadUrl(WebView view, String url, Map<String, String> additionalHttpHeaders) {
        setupWebView(view);
        // Picks the overload by whether headers were given. For example, trackLoadUrl(view, url,
        // null) ends in loadUrl(String), while any non-null map, even an empty one, ends in
        // loadUrl(String, Map).
        if (null != additionalHttpHeaders) {
            invokeWebViewLoadMethod(view, "loadUrl", new Object[]{url, additionalHttpHeaders}, new Class[]{String.class, Map.class});
        } else {
            invokeWebViewLoadMethod(view, "loadUrl", new Object[]{url}, new Class[]{String.class});
        }
    }

    private void onLoadData(WebView view, String data, String mimeType, String encoding) {
        setupWebView(view);
        invokeWebViewLoadMethod(view, "loadData", new Object[]{data, mimeType, encoding}, new Class[]{String.class, String.class, String.class});
    }

    private void onLoadDataWithBaseUrl(WebView view, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        setupWebView(view);
        invokeWebViewLoadMethod(view, "loadDataWithBaseURL", new Object[]{baseUrl, data, mimeType, encoding, historyUrl}, new Class[]{String.class, String.class, String.class, String.class, String.class});
    }

    private void onPostUrl(WebView view, String url, byte[] postData) {
        setupWebView(view);
        invokeWebViewLoadMethod(view, "postUrl", new Object[]{url, postData}, new Class[]{String.class, byte[].class});
    }

    /**
     * Runs before every load so the JavaScript bridge registered by the instrumentation is in
     * place for the new page, because an added interface only becomes visible to pages loaded
     * afterwards. Each call builds a new instrumentation and replaces the previous tag.
     */
    private void setupWebView(WebView view) {
        WebViewInstrumentation instrumentation = new WebViewInstrumentation(options, view);
        instrumentation.start();
        view.setTag(R.id.alr_webview_id,instrumentation);
        webViewList.add(view);
    }

    private void invokeWebViewLoadMethod(WebView view, String methodName, Object[] param, Class<?>[] paramsType) {
        try {
            // getMethod matches the public WebView method by exact parameter types, so the Class
            // array must line up, in order, with the argument array.
            Method method = WebView.class.getMethod(methodName, paramsType);
            method.invoke(view, param);
        } catch (Throwable e) {
            String errorMsg = String.format("invoke WebView method: %s error. message:  %s", methodName, e.getMessage());
            Logger.warn("AlibabaCloudRUM", errorMsg);
        }
    }

    public static void trackLoadUrl(View view, String url, Map<String, String> additionalHttpHeaders) {
        // The guards run in this order: no installed service, a null view, or a view that is not a
        // WebView. Each one returns before any instrumentation or load happens.
        if (null == sInstance) {
            return;
        }
        if (null == view) {
            return;
        }
        if (!(view instanceof WebView)) {
            return;
        }
        sInstance.onLoadUrl((WebView) view, url, additionalHttpHeaders);
    }

    public static void trackLoadData(View view, String data, String mimeType, String encoding) {
        if (null == sInstance) {
            return;
        }
        if (null == view) {
            return;
        }
        if (!(view instanceof WebView)) {
            return;
        }
        sInstance.onLoadData((WebView) view, data, mimeType, encoding);
    }

    public static void trackLoadDataWithBaseURL(View view, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (null == sInstance) {
            return;
        }
        if (null == view) {
            return;
        }
        if (!(view instanceof WebView)) {
            return;
        }
        sInstance.onLoadDataWithBaseUrl((WebView) view, baseUrl, data, mimeType, encoding, historyUrl);
    }

    public static void trackPostUrl(View view, String url, byte[] postData) {
        if (null == sInstance) {
            return;
        }
        if (null == view) {
            return;
        }
        if (!(view instanceof WebView)) {
            return;
        }
        sInstance.onPostUrl((WebView) view, url, postData);
    }

}
