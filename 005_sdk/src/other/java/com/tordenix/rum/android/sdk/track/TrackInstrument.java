/*
 * Static entry points that hand app events to the capture layer: UI actions such as dialog, touch,
 * click, menu, radio group, list and tab events; construction of OkHttp3, OkHttp2, URLConnection
 * and Cronet clients; app start; and WebView loads. Object-based click and menu entry points build
 * a description with AopUtils and reach clickView, which starts a "click" action on
 * RumInnerManager. Several methods catch exceptions and only log them, so a failure while tracking
 * does not reach the calling app code. The class keeps no state of its own.
 */
package com.tordenix.rum.android.sdk.track;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.tordenix.rum.android.sdk.capture.RumInnerManager;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.core.application.AppStartCounter;
import com.tordenix.rum.capture.resource.httpurlconnection.CaptureURLConnectionService;
import com.tordenix.rum.capture.resource.okhttp2.CaptureOkHttp2Service;
import com.tordenix.rum.capture.resource.okhttp3.CaptureOkHttp3Service;
import com.tordenix.rum.capture.webview.CaptureWebViewService;
import com.tordenix.rum.capture.webview.WebViewInstrumentation;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.utils.AopUtils;
import com.tordenix.rum.core.utils.PackageUtils;
import com.tordenix.rum.core.utils.Utils;
import com.tordenix.rum.logger.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.chromium.net.ExperimentalCronetEngine;

public class TrackInstrument {

	/**
	 * Log tag shared by every message this class writes.
	 */
	public static final String TAG = "TrackInstrument";

	public static void trackDialog(DialogInterface dialog, int which) {
		CaptureActionService.trackDialogClicked(dialog, which);
	}

	public static void trackViewOnTouch(View view, MotionEvent motionEvent) {
        CaptureActionService.trackViewTouched(view, motionEvent);
	}

	/**
	 * If the OkHttp3 capture service returns null, the builder is built directly, so the caller
	 * still gets a client, just without capture.
	 */
	public static OkHttpClient trackOkHttpBuilder(final OkHttpClient.Builder builder) {
		OkHttpClient result = CaptureOkHttp3Service.trackOkHttp3Builder(builder);
		return null != result ? result : builder.build();
	}

	/**
	 * Same fallback as the OkHttp3 path: a null from the capture service gives a plain
	 * client.newCall(request).
	 */
	public static Call trackOkHttp2Client(final com.squareup.okhttp.OkHttpClient client, final com.squareup.okhttp.Request request) {
		Call result = CaptureOkHttp2Service.trackOkHttp2Client(client, request);
		return null != result ? result : client.newCall(request);
	}

	public static HttpURLConnection trackHttpUrlConnection(final URLConnection connection) {
		return CaptureURLConnectionService.trackURLConnection(connection);
	}

	/**
	 * Builds the engine directly; no capture service is called on this path.
	 */
	public static ExperimentalCronetEngine trackCronetBuilder(final ExperimentalCronetEngine.Builder builder) {
		return builder.build();
	}

	public static void trackMenuItem(MenuItem item) {
		CaptureActionService.trackMenuItemClicked(item);
	}

	/**
	 * The description is taken from the object's class, class name, superclass name and the menu
	 * item; any exception is logged as a warning and not rethrown.
	 */
	public static void trackMenuItem(Object object, MenuItem item) {
		try {
			clickView(AopUtils.getClass(object), AopUtils.getClassName(object),
					AopUtils.getSupperClassName(object), AopUtils.getMenuItem(item));
		}
		catch(Exception e) {
			Logger.warnf(TAG, "trace menu failed, e: %s", e.getMessage());
		}
	}

	public static void trackRadioGroup(RadioGroup group, int checkedId) {
        CaptureActionService.trackRadioGroupClicked(group, checkedId);
	}

	public static void trackViewOnClick(View view) {
        CaptureActionService.trackClicked(view);
	}

	/**
	 * Passes the view's current pressed state, so a click on a view that is not pressed at that
	 * moment records nothing.
	 */
	public static void trackViewOnClick(Object object, View view) {
		try {
			trackViewOnClick(object, view, view.isPressed());
		}
		catch(Exception e) {
			Logger.warnf(TAG, "trace view on click failed, e: %s", e.getMessage());
		}
	}

	public static void trackListView(AdapterView<?> parent, View view, int position) {
        CaptureActionService.trackListViewClicked(parent, view, position);
	}

	/**
	 * Passes a null object and forces isPressed to true, so a group click is always recorded; the
	 * parent and groupPosition are not passed on.
	 */
	public static void trackExpandableListViewOnGroupClick(ExpandableListView parent, View view, int groupPosition) {
        trackViewOnClick(null, view, true);
	}

	/**
	 * Both the group and child positions go to the capture service together with the parent and
	 * the clicked view.
	 */
	public static void trackExpandableListViewOnChildClick(ExpandableListView parent, View view,
                                                           int groupPosition, int childPosition) {
		CaptureActionService.trackExpandableListViewOnGroupClicked(parent, view, groupPosition, childPosition);
	}

	/**
	 * A click counts only when isPressed is true; if isPressed is false the method returns without
	 * recording anything.
	 */
	public static void trackViewOnClick(Object object, View view, boolean isPressed) {
		try {
			if (isPressed) {
				clickView(AopUtils.getClass(object), AopUtils.getClassName(object),
						AopUtils.getSupperClassName(object), AopUtils.getViewDesc(view));
			}
		}
		catch(Exception e) {
			Logger.warnf(TAG, "trace view on click failed, e: %s", e.getMessage());
		}
	}

	public static void trackTabHost(String tabId) {
		CaptureActionService.trackTabHostClicked(tabId);
	}

	/**
	 * The code start time is marked only in the main process and only while the app is in the
	 * foreground. It is also skipped when the application is an instance of the class returned by
	 * getSophixClass; a null class or a null application skips that check.
	 */
	public static void startApp(Application application) {
		try {
			if (Utils.isMainProcess()) {
				if (application != null) {
					Class<?> clazz = PackageUtils.getSophixClass();
					if ((clazz == null || !clazz.isInstance(application))
							&& Utils.isAppForeground()) {
						AppStartCounter.get().markCodeStartTimeLine();
					}
				} else {
					if (Utils.isAppForeground()) {
						AppStartCounter.get().markCodeStartTimeLine();
					}
				}
			}
		}
		catch(Exception e) {
			Logger.warnf(TAG, "start app failed, err: %s", e.getMessage());
		}
	}

	/**
	 * Only viewTracePath is used; it is logged and then becomes the name of the action, whose type
	 * is "click".
	 */
	public static void clickView(Class<?> clazz, String className,
                                 String supperClassName, String viewTracePath) {
		Logger.infof(TAG, "The vtp of current action event is: %s", viewTracePath);
		RumInnerManager.get().startAction(viewTracePath, "click");
	}
	
	/**
	 * Only writes an info message; the class is not used.
	 */
	public static void activityOnCreate(Class<?> clazz) {
	    Logger.info(TAG, "activity on create deprecated!");
	}
	
	public static void activityOnDestroy(Class<?> clazz) {
	    Logger.info(TAG, "activity on destroy deprecated!");
	}

	public static void startActivityByWay(Boolean isFragment, Intent intent) {

	}

	/**
	 * Same as the header overload, with null headers.
	 */
	public static void loadUrl(View webView, String url) {
		CaptureWebViewService.trackLoadUrl(webView, url, null);
    }

    public static void loadUrl(View webView, String url, Map<String, String> additionalHttpHeaders) {
		CaptureWebViewService.trackLoadUrl(webView, url, additionalHttpHeaders);
    }

	public static void loadData(View webView, String data, String mimeType, String encoding) {
		CaptureWebViewService.trackLoadData(webView, data, mimeType, encoding);
	}

	public static void loadDataWithBaseURL(View webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		CaptureWebViewService.trackLoadDataWithBaseURL(webView, baseUrl, data, mimeType, encoding, historyUrl);
	}

	public static void postUrl(View webView, String url, byte[] postData) {
		CaptureWebViewService.trackPostUrl(webView, url, postData);
	}

	/**
	 * A null view stops here with an error log. setUpWebView runs first, so instrumentation is
	 * started before loadUrl is called through reflection.
	 */
	public static void defaultWebViewBuild(View webView, String url) {
		if (webView == null) {
			Logger.error(TAG, "WebView has not initialized.");
			return;
		}
		setUpWebView(webView);
		invokeWebViewLoad(webView, "loadUrl", new Object[]{url}, new Class[]{String.class});
	}

	/**
	 * A non-WebView is logged and skipped. Each call creates and starts a new
	 * WebViewInstrumentation with the global Options.
	 */
	public static void setUpWebView(View webView) {
		if (!(webView instanceof WebView)) {
			Logger.error(TAG, "Provided View is not an instance of WebView.");
			return;
		}
		WebViewInstrumentation webViewInstrumentation = new WebViewInstrumentation(Options.getInstance(), (WebView) webView);
		webViewInstrumentation.start();
	}

	/**
	 * The public WebView method is looked up by name and parameter types. A missing method, a
	 * receiver that is not a WebView, or an exception from the method itself (wrapped as
	 * InvocationTargetException) is logged as an error and swallowed.
	 */
	private static void invokeWebViewLoad(View webView, String methodName, Object[] args, Class<?>[] argTypes) {
		try {
			Method method = WebView.class.getMethod(methodName, argTypes);
			method.invoke(webView, args);
		} catch (Exception e) {
			Logger.error(TAG, "invokeWebViewLoad error: " + e.getMessage());
		}
	}
}
