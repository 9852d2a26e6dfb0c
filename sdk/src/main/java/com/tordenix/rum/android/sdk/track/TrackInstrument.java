/*
 * Static hooks that instrumented app code calls at app startup, UI clicks and touches, HTTP client
 * construction and calls, and WebView loads and client setup. Almost every hook forwards its
 * arguments to a capture service and holds no state of its own. CaptureActionService handles user
 * actions, the OkHttp and URLConnection services handle networking, and WebViewCaptureService
 * handles standard and x5 WebViews. The OkHttp wrappers fall back to the unwrapped result when
 * capture returns null, so callers still get a working client or call. Several hooks catch
 * exceptions and log them through RumLogger instead of letting them reach the app.
 */
package com.tordenix.rum.android.sdk.track;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.network.UrlConnectionCaptureService;
import com.tordenix.rum.android.sdk.z.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.network.OkHttp3CaptureService;
import com.tordenix.rum.core.utils.PackageUtils;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.core.utils.AopUtils;
import com.tordenix.rum.android.sdk.webview6.WebViewCaptureService;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.core.application.AppStartCounter;
import com.squareup.okhttp.Call;

import java.net.URLConnection;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.chromium.net.ExperimentalCronetEngine;

/**
 * 埋点代理项
 */
public class TrackInstrument {
    /**
     * Log tag for every RumLogger message in this class.
     */
    public final static String TAG = "TrackInstrument";

    /**
     * 启动计算方式, app
     */
    public static void startApp(Application app) {
        // Any Exception from the process and foreground checks is logged, not thrown, so a failure
        // here never breaks the app's startup path.
        try {
            // 仅在主进程中处理
            if (Utils.isMainProcess()) {
                if (null != app) {
                    // When the application is an instance of the class PackageUtils returns here,
                    // the method returns without marking a start time; a null class skips the
                    // check.
                    Class<?> appClass = PackageUtils.getSophixClass();
                    if (null != appClass && appClass.isInstance(app)) {
                        return;
                    }

                    // The start time is marked only while the app is in the foreground, so a call
                    // made otherwise leaves AppStartCounter untouched.
                    if (Utils.isAppForeground()) {
                        AppStartCounter.InstanceHolder.getInstance().markCodeStartTime();
                    }
                } else {
                    // A null app skips the class check but still marks the start under the same
                    // foreground rule.
                    if (Utils.isAppForeground()) {
                        AppStartCounter.InstanceHolder.getInstance().markCodeStartTime();
                    }
                }
            }

        } catch (Exception e) {
            RumLogger.warning(TAG, "start app failed, err: %s", e.getMessage());
        }
    }

    /**
     * 埋点 - dialog
     */
    public static void trackDialog(DialogInterface dialog, int which) {
        CaptureActionService.dispatchDialogClick(dialog, which);
    }

    /**
     * 监听 view 事件
     */
    public static void trackViewOnTouch(View view, MotionEvent event) {
        CaptureActionService.dispatchTouch(view, event);
    }

    /**
     * okhttp3 封装
     */
    public static OkHttpClient trackOkHttpBuilder(OkHttpClient.Builder okHttpClientBuilder) {
        // A null from instrumentIfInstalled falls through to the plain build below, so this method
        // always returns a built client unless build itself throws.
        OkHttpClient ret = OkHttp3CaptureService.instrumentIfInstalled(okHttpClientBuilder);
        if (ret != null) {
            return ret;
        }

        return okHttpClientBuilder.build();
    }

    /**
     * okhttp2 封装
     */
    public static com.squareup.okhttp.Call trackOkHttp2Client(com.squareup.okhttp.OkHttpClient client, com.squareup.okhttp.Request request) {
        // Same fallback for okhttp2: a null from OkHttp2CaptureService.newCall means the request
        // goes through the client's own newCall.
        Call ret = OkHttp2CaptureService.newCall(client, request);
        if (ret != null) {
            return ret;
        }

        return client.newCall(request);
    }

    /**
     * HttpURLConnection 封装
     */
    public static URLConnection trackHttpUrlConnection(URLConnection connection) {
        // No fallback here: whatever wrapConnection returns is handed back to the caller as the
        // connection to use.
        return UrlConnectionCaptureService.wrapConnection(connection);
    }

    /**
     * cronet构建
     */
    public static ExperimentalCronetEngine trackCronetBuilder(ExperimentalCronetEngine.Builder cronetEngineBuilder) {
        // Builds the engine from the caller's builder as-is; no capture service is involved.
        return cronetEngineBuilder.build();
    }

    /**
     * 跟踪menu的点击事件
     */
    public static void trackMenuItem(MenuItem menuItem) {
        CaptureActionService.dispatchMenuClick(menuItem);
    }

    /**
     * 同时对app内进行埋点
     */
    public static void trackMenuItem(Object self, MenuItem menuItem) {
        try {
            // A null for either argument is logged and the click is dropped before any AopUtils
            // call is made.
            if (null == self || null == menuItem) {
                RumLogger.warning(TAG, "trace menu failed, object or menuItem is null.");
                return;
            }

            // Menu items are reported through clickView with the item description from AopUtils;
            // only that description reaches the capture service.
            clickView(AopUtils.getClass(self), AopUtils.getClassName(self), AopUtils.getSupperClassName(self), AopUtils.getMenuItem(menuItem));
        } catch (Exception e) {
            RumLogger.warning(TAG, "trace menu failed, e: %s", e.getMessage());
        }
    }

    /**
     * 点击
     */
    public static void trackRadioGroup(RadioGroup radioGroup, int checkedId) {
        CaptureActionService.dispatchRadioClick(radioGroup, checkedId);
    }

    /**
     * 跟踪view的点击
     */
    public static void trackViewOnClick(View view) {
        CaptureActionService.dispatchViewClick(view);
    }

    /**
     * 跟踪view的点击事件，同时上报埋点信息
     */
    public static void trackViewOnClick(Object self, View view) {
        try {
            // Uses the view's pressed state to decide whether to report; a null view fails on
            // isPressed and the catch logs it.
            trackViewOnClick(self, view, view.isPressed());
        } catch (Exception e) {
            RumLogger.warning(TAG, "trace view on click failed, e: %s", e.getMessage());
        }
    }

    /**
     * 被收集的点击 可能是 AdapterView 或其他
     */
    public static void trackListView(AdapterView<?> parent, View view, int position) {
        CaptureActionService.dispatchAdapterClick(parent, view, position);
    }

    /**
     * 分组view点击
     */
    public static void trackExpandableListViewOnGroupClick(ExpandableListView parent, View v, int groupPosition) {
        // Group clicks pass no owner object and force isPressed to true, so they are reported
        // regardless of the view's pressed state.
        trackViewOnClick(null, v, true);
    }

    /**
     * 记录ExpandableListView下子视图点击
     */
    public static void trackExpandableListViewOnChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition) {
        CaptureActionService.dispatchExpandableClick(parent, v, groupPosition, childPosition);
    }

    public static void trackViewOnClick(Object self, View view, boolean isPressed) {
        try {
            // A false flag skips reporting entirely; the two-argument overload supplies
            // view.isPressed(), while the group-click hook always passes true.
            if (isPressed) {
                // 仅在按下（用户点击）时上报
                clickView(AopUtils.getClass(self), AopUtils.getClassName(self), AopUtils.getSupperClassName(self), AopUtils.getViewDesc(view));
            }
        } catch (Exception e) {
            RumLogger.warning(TAG, "trace view on click failed, e: %s", e.getMessage());
        }
    }

    public static void trackTabHost(String tag) {
        CaptureActionService.dispatchTabClick(tag);
    }

    /**
     * 点击事件
     */
    public static void clickView(Class<?> clazz, String page, String parentPage, String viewDesc) {
        // Of the four arguments only viewDesc is used: it is logged and dispatched as an action of
        // type "click"; clazz, page and parentPage are ignored.
        RumLogger.info(TAG, "The vtp of current action event is: %s", viewDesc);
        CaptureActionService.dispatchAction(viewDesc, "click");
    }
    
    /**
     * activity onCreate
     */
    public static void activityOnCreate(Class<?> clazz) {
        // Only logs that this hook is deprecated; nothing is captured.
        RumLogger.info(TAG, "activity on create deprecated!");
    }

    /**
     * activity onDestroy
     */
    public static void activityOnDestroy(Class<?> clazz) {
        // Same as activityOnCreate: logs and returns.
        RumLogger.info(TAG, "activity on destroy deprecated!");
    }

    public static void startActivityByWay(Boolean isFragment, Intent intent) {
    }

    /**
     * WebView 各种外来接口
     *
     *
     * */

    public static void loadUrl(View webView, String url) {
        // Delegates with null headers, so both loadUrl hooks reach the same capture path.
        loadUrl(webView, url, null);
    }

    /**
     * loadUrl with the specified additional HTTP headers.
     *
     * @param url the URL of the resource to load
     * @param additionalHttpHeaders the additional headers to be used in the HTTP request for
     * this URL, specified as a map from name to value.
     */
    public static void loadUrl(View webView, String url, Map<String, String> additionalHttpHeaders) {
        RumLogger.verbose(TAG, "<loadUrl> start, url: %s", url);
        // The captureEvent overload is picked by argument types; each load hook logs at verbose
        // level before and after the capture call.
        WebViewCaptureService.captureEvent(webView, url, additionalHttpHeaders);
        RumLogger.verbose(TAG, "<loadUrl> end");
    }

    /**
     * loadData
     */
    public static void loadData(View webView, String data, String mimeType, String encoding) {
        RumLogger.verbose(TAG, "<loadData> start");
        // Passes the page data itself, not a URL, so the start log carries no URL.
        WebViewCaptureService.captureEvent(webView, data, mimeType, encoding);
        RumLogger.verbose(TAG, "<loadData> end");
    }

    /**
     * loadDataWithBaseURL
     */
    public static void loadDataWithBaseURL(View webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        RumLogger.verbose(TAG, "<loadDataWithBaseURL> start, url: %s", baseUrl);
        WebViewCaptureService.captureEvent(webView, baseUrl, data, mimeType, encoding, historyUrl);
        RumLogger.verbose(TAG, "<loadDataWithBaseURL> end");
    }

    /**
     * postUrl
     */
    public static void postUrl(View webView, String url, byte[] postData) {
        RumLogger.verbose(TAG, "<postUrl> start, url: %s",  url);
        WebViewCaptureService.captureEvent(webView, url, postData);
        RumLogger.verbose(TAG, "<postUrl> end");
    }

    /**
     * 内部hook app层接口: onProgressChanged
     */
    public static void onProgressChanged(WebView webView, int newProgress) {
        // Forwards progress values straight through; no range check is done here.
        WebViewCaptureService.reportProgress(webView, newProgress);
    }

    /**
     * 封装app层接口: setWebViewClient
     */
    public static void setWebViewClient(WebView webView, WebViewClient webViewClient) {
        // Hands the app's client to WebViewCaptureService; this method itself never calls
        // setWebViewClient on the view.
        WebViewCaptureService.bindViewClient(webView, webViewClient);
    }

    /**
     * 封装setWebChromeClient
     */
    public static void setWebChromeClient(WebView webView, WebChromeClient client) {
        // Same for the chrome client: only WebViewCaptureService receives it.
        WebViewCaptureService.bindChromeClient(webView, client);
    }

    /**
     * 封装 x5 接口
     */

    public static void loadX5Url(com.tencent.smtt.sdk.WebView webView, String url) {
        // The x5 variants mirror the standard WebView hooks one for one, but route to the
        // captureX5Event, reportX5Progress and bindX5 methods of WebViewCaptureService.
        loadX5Url(webView, url, null);
    }

    public static void loadX5Url(com.tencent.smtt.sdk.WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        RumLogger.verbose(TAG, "<loadX5Url> start, url: %s", url);
        WebViewCaptureService.captureX5Event(webView, url, additionalHttpHeaders);
        RumLogger.verbose(TAG, "<loadX5Url> end");
    }

    public static void loadX5Data(com.tencent.smtt.sdk.WebView webView, String data, String mimeType, String encoding) {
        RumLogger.verbose(TAG, "<loadX5Data> start");
        WebViewCaptureService.captureX5Event(webView, data, mimeType, encoding);
        RumLogger.verbose(TAG, "<loadX5Data> end");
    }

    /**
     * Logs baseUrl, not historyUrl, as the URL of this load.
     */
    public static void loadX5DataWithBaseURL(com.tencent.smtt.sdk.WebView webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        RumLogger.verbose(TAG, "<loadX5DataWithBaseURL> start, url: %s", baseUrl);
        WebViewCaptureService.captureX5Event(webView, baseUrl, data, mimeType, encoding, historyUrl);
        RumLogger.verbose(TAG, "<loadX5DataWithBaseURL> end");
    }

    public static void postX5Url(com.tencent.smtt.sdk.WebView webView, String url, byte[] postData) {
        RumLogger.verbose(TAG, "<postX5Url> start, url: %s",  url);
        WebViewCaptureService
                .captureX5Event(webView, url, postData);
        RumLogger.verbose(TAG, "<postX5Url> end");
    }

    /**
     * Like onProgressChanged, progress is passed on unchanged.
     */
    public static void onX5ProgressChanged(com.tencent.smtt.sdk.WebView webView, int newProgress) {
        WebViewCaptureService.reportX5Progress(webView, newProgress);
    }

    /**
     * As with setWebViewClient, this method only forwards the client to the capture service.
     */
    public static void setX5WebViewClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebViewClient webViewClient) {
        WebViewCaptureService.bindX5ViewClient(webView, webViewClient);
    }

    public static void setX5WebChromeClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebChromeClient client) {
        WebViewCaptureService.bindX5ChromeClient(webView, client);
    }
}
