/*
 * Routes each WebChromeClient callback of a wrapping client to the app's original client. The
 * caller's super call runs only when there is no original client. onProgressChanged is the
 * exception: it calls the original client, then the instrumentation, and then always the super
 * call. Callers supply the super call as a VoidSuperCall or a ResultSuperCall, which carry no
 * arguments of their own.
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

import com.tordenix.rum.android.sdk.log.Logger;

public final class WebChromeClientDelegate {

    public static final String TAG = "WebView [WebChromeClientDelegate]";

    /**
     * May be null, in which case progress tracking is skipped.
     */
    public final WebViewInstrumentation instrumentation;
    /**
     * The app's original client, or null. Every forwarding method null-checks it before use.
     */
    public final WebChromeClient client;

    public WebChromeClientDelegate(WebViewInstrumentation instrumentation, WebChromeClient client) {
        this.instrumentation = instrumentation;
        this.client = client;
    }

    /**
     * The app's client sees progress first, then the instrumentation may inject, and the super
     * call runs unconditionally. Every other method calls super only when there is no client.
     */
    public void onProgressChanged(WebView webView, int progress, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onProgressChanged(webView, progress);
            Logger.d(TAG, "<onProgressChanged> call delegate end");
        }
        if (null != this.instrumentation) {
            this.instrumentation.onProgressChanged(webView, progress);
        }
        superCall.call();
    }


    /**
     * Forwarding pattern shared by the methods below: when a client exists, super is not called,
     * so the base behaviour runs only without an original client.
     */
    public void onReceivedTitle(WebView webView, String title, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onReceivedTitle(webView, title);
        } else {
            superCall.call();
        }
    }

    public void onReceivedIcon(WebView webView, Bitmap icon, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onReceivedIcon(webView, icon);
        } else {
            superCall.call();
        }
    }

    public void onReceivedTouchIconUrl(WebView webView, String url, boolean precomposed, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onReceivedTouchIconUrl(webView, url, precomposed);
        } else {
            superCall.call();
        }
    }

    /**
     * One of two overloads, one with and one without requestedOrientation, each forwarded to the
     * matching overload of the client.
     */
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onShowCustomView(view, callback);
        } else {
            superCall.call();
        }
    }

    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onShowCustomView(view, requestedOrientation, callback);
        } else {
            superCall.call();
        }
    }

    public void onHideCustomView(VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onHideCustomView();
        } else {
            superCall.call();
        }
    }

    /**
     * Result-returning callbacks pass back the client's value unchanged; otherwise they return
     * whatever the super call yields. For example, onCreateWindow returns the client's boolean.
     */
    public boolean onCreateWindow(WebView webView, boolean dialog, boolean userGesture, Message resultMsg, ResultSuperCall<Boolean> superCall) {
        if (null != this.client) {
            return this.client.onCreateWindow(webView, dialog, userGesture, resultMsg);
        } else {
            return superCall.call();
        }
    }

    public void onRequestFocus(WebView webView, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onRequestFocus(webView);
        } else {
            superCall.call();
        }
    }

    public void onCloseWindow(WebView view, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onCloseWindow(view);
        } else {
            superCall.call();
        }
    }

    /**
     * In the WebView API, a true return means the handler took over the dialog and must confirm or
     * cancel the JsResult itself.
     */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result, ResultSuperCall<Boolean> superCall) {
        if (null != this.client) {
            return this.client.onJsAlert(view, url, message, result);
        } else {
            return superCall.call();
        }
    }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result, ResultSuperCall<Boolean> superCall) {
        if (null != this.client) {
            return this.client.onJsConfirm(view, url, message, result);
        } else {
            return superCall.call();
        }
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result, ResultSuperCall<Boolean> superCall) {
        if (null != this.client) {
            return this.client.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            return superCall.call();
        }
    }

    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result, ResultSuperCall<Boolean> superCall) {
        if (null != this.client) {
            return this.client.onJsBeforeUnload(view, url, message, result);
        } else {
            return superCall.call();
        }
    }

    /**
     * Quota parameters pass through unchanged; only the quotaUpdater decides the new limit.
     */
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
        } else {
            superCall.call();
        }
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onGeolocationPermissionsShowPrompt(origin, callback);
        } else {
            superCall.call();
        }
    }

    public void onGeolocationPermissionsHidePrompt(VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onGeolocationPermissionsHidePrompt();
        } else {
            superCall.call();
        }
    }

    public void onPermissionRequest(PermissionRequest request, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onPermissionRequest(request);
        } else {
            superCall.call();
        }
    }

    public void onPermissionRequestCanceled(PermissionRequest request, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onPermissionRequestCanceled(request);
        } else {
            superCall.call();
        }
    }

    /**
     * Has no arguments to forward, so only the super call supplies the fallback value.
     */
    public boolean onJsTimeout(ResultSuperCall<Boolean> superCall) {
        if (null != this.client) {
            return this.client.onJsTimeout();
        } else {
            return superCall.call();
        }
    }

    /**
     * Legacy three-argument console overload, forwarded separately from the ConsoleMessage
     * overload below.
     */
    public void onConsoleMessage(String message, int lineNumber, String sourceID, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.onConsoleMessage(message, lineNumber, sourceID);
        } else {
            superCall.call();
        }
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage, ResultSuperCall<Boolean> superCall) {
        if (null != this.client) {
            return this.client.onConsoleMessage(consoleMessage);
        } else {
            return superCall.call();
        }
    }

    /**
     * A null poster from the client is returned as is, without falling back to super.
     */
    public Bitmap getDefaultVideoPoster(ResultSuperCall<Bitmap> superCall) {
        if (null != this.client) {
            return this.client.getDefaultVideoPoster();
        } else {
            return superCall.call();
        }
    }

    public View getVideoLoadingProgressView(ResultSuperCall<View> superCall) {
        if (null != this.client) {
            return this.client.getVideoLoadingProgressView();
        } else {
            return superCall.call();
        }
    }

    public void getVisitedHistory(ValueCallback<String[]> callback, VoidSuperCall superCall) {
        if (null != this.client) {
            this.client.getVisitedHistory(callback);
        } else {
            superCall.call();
        }
    }

    /**
     * In the WebView API, returning true means the handler promises to invoke filePathCallback
     * later.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams, ResultSuperCall<Boolean> superCall) {
        if (null != this.client) {
            return this.client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        } else {
            return superCall.call();
        }
    }

    /**
     * Runs the wrapper's own super implementation for callbacks without a result.
     */
    public interface VoidSuperCall {
        void call();
    }

    /**
     * Returns the super implementation's value. The boolean methods unbox it when T is Boolean.
     */
    public interface ResultSuperCall<T> {
        T call();
    }
}
