/*
 * Wraps the app's android.webkit WebChromeClient: every overridden callback hands its arguments
 * plus a lambda around the matching super call to one shared delegate object, which chooses
 * between the app client and that base behaviour. Methods that return a value return whatever the
 * delegate returns, so the app's answer, or the base default, reaches the WebView unchanged.
 */
package com.tordenix.rum.capture.webview.instrumentation;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.webview.WebViewListener;

/**
 * 包装 app 层的 WebChromeClient: 每个回调经 {@link WebChromeClientDelegate} 转给 app 的 client (没有时调用 super),
 * onProgressChanged 另外交给 {@link Instrumentation} 注入脚本
 */
public class InternalWebChromeClient extends WebChromeClient implements WebViewListener {

    /**
     * Built once in the constructor and holding both the instrumentation and the app client, so
     * every callback reaches the same pair.
     */
    public final WebChromeClientDelegate delegate;

    public InternalWebChromeClient(Instrumentation instrumentation, WebChromeClient client) {
        this.delegate = new WebChromeClientDelegate(instrumentation, client);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Inside the lambda, super still refers to the WebChromeClient base, so the delegate can
        // run the base progress handling without subclassing it.
        delegate.onProgressChanged(view, newProgress, () -> super.onProgressChanged(view, newProgress));
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        delegate.onReceivedTitle(view, title, () -> super.onReceivedTitle(view, title));
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        delegate.onReceivedIcon(view, icon, () -> super.onReceivedIcon(view, icon));
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        delegate.onReceivedTouchIconUrl(view, url, precomposed, () -> super.onReceivedTouchIconUrl(view, url, precomposed));
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        delegate.onShowCustomView(view, callback, () -> super.onShowCustomView(view, callback));
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // This overload goes to onShowCustomViewWithOrientation, not onShowCustomView, so the
        // requested orientation reaches the delegate.
        delegate.onShowCustomViewWithOrientation(view, requestedOrientation, callback,
                () -> super.onShowCustomView(view, requestedOrientation, callback));
    }

    @Override
    public void onHideCustomView() {
        delegate.onHideCustomView(() -> super.onHideCustomView());
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The boolean says whether a new window will be created; the fallback lambda lets the
        // framework's base answer, false, be used when there is no app client.
        return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg,
                () -> super.onCreateWindow(view, isDialog, isUserGesture, resultMsg));
    }

    @Override
    public void onRequestFocus(WebView view) {
        delegate.onRequestFocus(view, () -> super.onRequestFocus(view));
    }

    @Override
    public void onCloseWindow(WebView window) {
        delegate.onCloseWindow(window, () -> super.onCloseWindow(window));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // JS dialog callbacks return true only when the receiver handles the dialog and will
        // confirm or cancel result; returning the delegate's value keeps that contract with the
        // WebView.
        return delegate.onJsAlert(view, url, message, result, () -> super.onJsAlert(view, url, message, result));
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return delegate.onJsConfirm(view, url, message, result, () -> super.onJsConfirm(view, url, message, result));
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegate.onJsPrompt(view, url, message, defaultValue, result,
                () -> super.onJsPrompt(view, url, message, defaultValue, result));
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return delegate.onJsBeforeUnload(view, url, message, result, () -> super.onJsBeforeUnload(view, url, message, result));
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                        long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Every quota argument is passed through untouched; the updater still has to be called by
        // whichever side handles the event.
        delegate.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater,
                () -> super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        delegate.onGeolocationPermissionsShowPrompt(origin, callback,
                () -> super.onGeolocationPermissionsShowPrompt(origin, callback));
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        delegate.onGeolocationPermissionsHidePrompt(() -> super.onGeolocationPermissionsHidePrompt());
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        delegate.onPermissionRequest(request, () -> super.onPermissionRequest(request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        delegate.onPermissionRequestCanceled(request, () -> super.onPermissionRequestCanceled(request));
    }

    @Override
    public boolean onJsTimeout() {
        // Deprecated framework callbacks such as this one and the three-argument onConsoleMessage
        // are still forwarded, so an app client overriding them keeps receiving them.
        return delegate.onJsTimeout(() -> super.onJsTimeout());
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        delegate.onConsoleMessage(message, lineNumber, sourceID, () -> super.onConsoleMessage(message, lineNumber, sourceID));
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The returned boolean marks the console message as handled; the delegate's value is
        // passed straight back.
        return delegate.onConsoleMessage(consoleMessage, () -> super.onConsoleMessage(consoleMessage));
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Video poster and loading view may be null from either side; the wrapper returns them
        // without checking.
        return delegate.getDefaultVideoPoster(() -> super.getDefaultVideoPoster());
    }

    @Override
    public View getVideoLoadingProgressView() {
        return delegate.getVideoLoadingProgressView(() -> super.getVideoLoadingProgressView());
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        // The history callback is handed on, so whichever side receives it is the one expected to
        // fill it.
        delegate.getVisitedHistory(callback, () -> super.getVisitedHistory(callback));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true means the receiver owns filePathCallback and must invoke it, so the
        // delegate's result is returned unchanged.
        return delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams,
                () -> super.onShowFileChooser(webView, filePathCallback, fileChooserParams));
    }
}
