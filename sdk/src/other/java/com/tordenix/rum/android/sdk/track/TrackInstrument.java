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

import com.tordenix.rum.android.sdk.util.MapJsonConverter;
import com.tordenix.rum.android.sdk.util.ReflectionUtils;
import com.tordenix.rum.android.sdk.util.ViewInspector;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.webview.WebViewCaptureService;
import com.tordenix.rum.android.sdk.network.OkHttp3CaptureService;
import com.tordenix.rum.android.sdk.urlconnection.HttpUrlConnectionCaptureService;
import com.tordenix.rum.android.sdk.z.OkHttp2CaptureService;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.core.application.AppStartCounter;

import java.util.Map;

import org.chromium.net.ExperimentalCronetEngine;

/**
 * Instrumentation class, developer implements behavior, log collection, etc., with this function as an entry.
 */
public class TrackInstrument {
    public static final String TAG = "TrackInstrument";

    /**
     * The runnable is returned unchanged, with no wrapping.
     */
    public static Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }

    //It means that start an app.
    public static void startApp(Application application) {
        // Exceptions are logged and not rethrown, so a failure here cannot break application
        // start.
        try {
            // Nothing is counted unless tracking is on. Counting also needs shouldCountStart.
            if(MapJsonConverter.shouldTrack()){
                if (application == null) {
                    if(MapJsonConverter.shouldCountStart()){
                        AppStartCounter.Companion.getInstance().recordStart();
                    }
                } else{
                    Class<?> targetApp = ReflectionUtils.getApplicationClass();
                    // An application that is an instance of the class from
                    // ReflectionUtils.getApplicationClass is not counted. A null application is
                    // counted.
                    if(targetApp!=null && targetApp.isInstance(application)){
                        return;
                    } else if(MapJsonConverter.shouldCountStart()){
                        AppStartCounter.Companion.getInstance().recordStart();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "start app failed, err: %s", e.getMessage());
        }
    }

    /**
     * It means that a dialog interface has been clicked.
     *
     * @param dialogInterface DialogInterface instance.
     * @param whichButton     The clicked button.
     */
    public static void trackDialog(DialogInterface dialogInterface, int whichButton) {
        CaptureActionService.onDialogClick(dialogInterface, whichButton);
    }

    /**
     * It means that the view has been touched.
     *
     * @param view        The view that will is touched.
     * @param motionEvent The motion event.
     */
    public static void trackViewOnTouch(View view, MotionEvent motionEvent) {
        CaptureActionService.onViewTouch(view, motionEvent);
    }

    /**
     * The okHttp3 client will be returned.
     *
     * @param builder The okHttp3 builder.
     * @return okHttp3.OkHttpClient
     */
    public static okhttp3.OkHttpClient trackOkHttpBuilder(final okhttp3.OkHttpClient.Builder builder) {
        // A null result from instrumentation falls back to a plain build, so the caller always
        // gets a client.
        final okhttp3.OkHttpClient c = OkHttp3CaptureService.instrumentIfInstalled(builder);
        if (c != null) {
            return c;
        }
        return builder.build();
    }

    /**
     * The okHttp2 call will be returned.
     *
     * @param client  com.squareup.okhttp.OkHttpClient
     * @param request com.squareup.okhttp.Request
     * @return com.squareup.okhttp.Call
     */
    public static com.squareup.okhttp.Call trackOkHttp2Client(final com.squareup.okhttp.OkHttpClient client, com.squareup.okhttp.Request request) {
        // A null instrumented call falls back to client.newCall, so the caller always gets a call.
        final com.squareup.okhttp.Call c = OkHttp2CaptureService.newInstrumentedCall(client, request);
        if (c != null) {
            return c;
        }
        return client.newCall(request);
    }

    /**
     * The HttpUrlConnection call will be returned.
     *
     * @param connection HttpUrlConnection instance.
     * @return java.net.URLConnection
     */
    public static java.net.URLConnection trackHttpUrlConnection(java.net.URLConnection connection) {
        return HttpUrlConnectionCaptureService.instrument(connection);
    }

    /**
     * ExperimentalCronetEngine instance will be returned.
     *
     * @param builder ExperimentalCronetEngine.Builder instance.
     * @return org.chromium.net.ExperimentalCronetEngine
     */
    public static ExperimentalCronetEngine trackCronetBuilder(ExperimentalCronetEngine.Builder builder) {
        // The Cronet engine is built as is, with no capture attached.
        return builder.build();
    }

    /**
     * This overload reports straight to CaptureActionService. The two-argument overload goes
     * through clickView instead.
     */
    public static void trackMenuItem(MenuItem menuItem) {
        CaptureActionService.onMenuItemClick(menuItem);
    }

    /**
     * It means that a menu item has been clicked.
     *
     * @param object   The component that owns the menu.
     * @param menuItem The clicked menu item.
     */
    public static void trackMenuItem(Object object, MenuItem menuItem) {
        try {
            // A null component or menu item is logged and dropped.
            if (object == null || menuItem == null) {
                Logger.e(TAG, "trace menu failed, object or menuItem is null.");
                return;
            }
            clickView(ViewInspector.getComponentClass(object), ViewInspector.getCurrentPage(object), ViewInspector.getRootPage(object), ViewInspector.getMenuItemVtp(menuItem));
        } catch (Exception e) {
            Logger.e(TAG, "trace menu failed, e: %s", e.getMessage());
        }
    }

    /**
     * It means RadioGroup has been clicked.
     *
     * @param group     RadioGroup instance.
     * @param checkedId It means that which one has been selected.
     */
    public static void trackRadioGroup(RadioGroup group, int checkedId) {
        CaptureActionService.onRadioGroupCheck(group, checkedId);
    }

    /**
     * It means a view has been clicked.
     *
     * @param view The clicked view
     */
    public static void trackViewOnClick(View view) {
        CaptureActionService.onViewClick(view);
    }

    /**
     * It means a view has been clicked.
     *
     * @param view The clicked view
     */
    public static void trackViewOnClick(Object object, View view) {
        try {
            // view.isPressed decides isFromUser, so a view that is not in the pressed state
            // records nothing. A null view throws here, and the exception is caught and logged.
            trackViewOnClick(object, view, view.isPressed());
        } catch (Exception e) {
            Logger.e(TAG, "trace view on click failed, e: %s", e.getMessage());
        }
    }

    /**
     * It means that AdapterView has been clicked.
     *
     * @param parent   The AdapterView.
     * @param v        The clicked item view.
     * @param position The clicked position.
     */
    public static void trackListView(AdapterView<?> parent, View v, int position) {
        CaptureActionService.onListItemClick(parent, v, position);
    }

    /**
     * It means that a group on ExpandableListView has been clicked.
     *
     * @param parent   The ExpandableListView.
     * @param v        The clicked view.
     * @param position Don't use it.
     */
    public static void trackExpandableListViewOnGroupClick(ExpandableListView parent, View v, int position) {
        // Passes true, so every group click is recorded. position is not read.
        trackViewOnClick(null, v, true);
    }

    /**
     * It means that a child item on ExpandableListView has been clicked.
     *
     * @param parent         The ExpandableListView.
     * @param v              The clicked view.
     * @param parentPosition The group position.
     * @param childPosition  The child position.
     */
    public static void trackExpandableListViewOnChildClick(ExpandableListView parent, View v, int parentPosition, int childPosition) {
        CaptureActionService.onExpandableListChildClick(parent, v, parentPosition, childPosition);
    }

    /**
     * It means that a view has been clicked.
     *
     * @param object     The component on which the view is.
     * @param view       The clicked view.
     * @param isFromUser True: the view is pressed.
     */
    public static void trackViewOnClick(Object object, View view, boolean isFromUser) {
        try {
            // Nothing is recorded unless isFromUser is true.
            if (isFromUser) {
                clickView(ViewInspector.getComponentClass(object), ViewInspector.getCurrentPage(object), ViewInspector.getRootPage(object), ViewInspector.getViewVtp(view));
            }
        } catch (Exception e) {
            Logger.e(TAG, "trace view on click failed, e: %s", e.getMessage());
        }
    }

    /**
     * It means that a tab has been clicked.
     *
     * @param tabName The clicked tab's name
     */
    public static void trackTabHost(String tabName) {
        CaptureActionService.onTabClick(tabName);
    }

    /**
     * Only vtp reaches the recorded action, always with the type "click".
     */
    public static void clickView(Class<?> clazz, String currentPage, String rootPage, String vtp) {
        Logger.i(TAG, "The vtp of current action event is: %s", vtp);
        CaptureActionService.onAction(vtp, "click");
    }

    /**
     * Logs only. No lifecycle data is recorded.
     */
    public static void activityOnCreate(Class<?> clazz) {
        Logger.i(TAG, "activity on create deprecated!");
    }

    public static void activityOnDestroy(Class<?> clazz) {
        Logger.i(TAG, "activity on destroy deprecated!");
    }

    // Intentionally does nothing.
    public static void startActivityByWay(Boolean fromFragment, Intent intent) {
    }

    /**
     * Delegates with null headers.
     */
    public static void loadUrl(View webView, String url) {
        loadUrl(webView, url, null);
    }

    public static void loadUrl(View webView, String url, Map<String, String> additionalHttpHeaders) {
        Logger.d(TAG, "<loadUrl> start, url: %s", url);
        WebViewCaptureService.loadUrl(webView, url, additionalHttpHeaders);
        Logger.d(TAG, "<loadUrl> end");
    }

    public static void loadData(View webView, String data, String mimeType, String encoding) {
        Logger.d(TAG, "<loadData> start");
        WebViewCaptureService.loadData(webView, data, mimeType, encoding);
        Logger.d(TAG, "<loadData> end");
    }

    public static void loadDataWithBaseURL(View webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d(TAG, "<loadDataWithBaseURL> start, url: %s", baseUrl);
        WebViewCaptureService.loadDataWithBaseURL(webView, baseUrl, data, mimeType, encoding, historyUrl);
        Logger.d(TAG, "<loadDataWithBaseURL> end");
    }

    public static void postUrl(View webView, String url, byte[] postData) {
        Logger.d(TAG, "<postUrl> start, url: %s", url);
        WebViewCaptureService.postUrl(webView, url, postData);
        Logger.d(TAG, "<postUrl> end");
    }

    public static void onProgressChanged(WebView view, int newProgress) {
        WebViewCaptureService.onProgressChanged(view, newProgress);
    }

    public static void setWebViewClient(WebView view, WebViewClient client) {
        WebViewCaptureService.setWebViewClient(view, client);
    }

    public static void setWebChromeClient(WebView view, WebChromeClient client) {
        WebViewCaptureService.setWebChromeClient(view, client);
    }

    /**
     * X5 loads and posts go to the same WebViewCaptureService methods as the platform WebView
     * variants. Only progress and client setters have X5-specific entry points.
     */
    public static void loadX5Url(com.tencent.smtt.sdk.WebView webView, String url) {
        loadX5Url(webView, url, null);
    }

    public static void loadX5Url(com.tencent.smtt.sdk.WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        Logger.d(TAG, "<loadX5Url> start, url: %s", url);
        WebViewCaptureService.loadUrl(webView, url, additionalHttpHeaders);
        Logger.d(TAG, "<loadX5Url> end");
    }

    public static void loadX5Data(com.tencent.smtt.sdk.WebView webView, String data, String mimeType, String encoding) {
        Logger.d(TAG, "<loadX5Data> start");
        WebViewCaptureService.loadData(webView, data, mimeType, encoding);
        Logger.d(TAG, "<loadX5Data> end");
    }

    public static void loadX5DataWithBaseURL(com.tencent.smtt.sdk.WebView webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d(TAG, "<loadX5DataWithBaseURL> start, url: %s", baseUrl);
        WebViewCaptureService.loadDataWithBaseURL(webView, baseUrl, data, mimeType, encoding, historyUrl);
        Logger.d(TAG, "<loadX5DataWithBaseURL> end");
    }

    public static void postX5Url(com.tencent.smtt.sdk.WebView webView, String url, byte[] postData) {
        Logger.d(TAG, "<postX5Url> start, url: %s", url);
        WebViewCaptureService.postUrl(webView, url, postData);
        Logger.d(TAG, "<postX5Url> end");
    }

    public static void onX5ProgressChanged(com.tencent.smtt.sdk.WebView view, int newProgress) {
        WebViewCaptureService.onX5ProgressChanged(view, newProgress);
    }

    public static void setX5WebViewClient(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.sdk.WebViewClient client) {
        WebViewCaptureService.setX5WebViewClient(view, client);
    }

    public static void setX5WebChromeClient(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.sdk.WebChromeClient client) {
        WebViewCaptureService.setX5WebChromeClient(view, client);
    }

}
