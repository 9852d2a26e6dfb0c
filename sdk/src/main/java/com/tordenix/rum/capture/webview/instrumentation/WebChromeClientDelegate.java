/*
 * Forwards every WebChromeClient callback to a wrapped client and falls back to a caller-supplied
 * superCall when there is no client. Void callbacks run either the client or the fallback, never
 * both, and result callbacks return whichever one ran. onProgressChanged is the only exception: it
 * calls the client, then Instrumentation.onProgressChanged, and then always the fallback, so
 * progress is tracked whether or not the app installed its own client.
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

import com.tordenix.rum.android.sdk.logger.RumLogger;

public final class WebChromeClientDelegate {

    public static final String TAG = "WebView [WebChromeClientDelegate]";
    /**
     * May be null; every method checks it before each call and uses superCall instead.
     */
    public final WebChromeClient client;
    /**
     * Only used by onProgressChanged, and null skips tracking without affecting forwarding.
     */
    public final Instrumentation instrumentation;

    public WebChromeClientDelegate(Instrumentation instrumentation, WebChromeClient client) {
        this.instrumentation = instrumentation;
        this.client = client;
    }

    /**
     * The app client sees progress first, so injection runs after the app's own handling. The
     * fallback runs unconditionally, unlike every other method here.
     */
    public void onProgressChanged(WebView view, int newProgress, VoidSuperCall superCall) {
        if (client != null) {
            client.onProgressChanged(view, newProgress);
            RumLogger.verbose(TAG, "<onProgressChanged> call delegate end");
        }

        if (instrumentation != null) {
            instrumentation.onProgressChanged(view, newProgress);
        }

        superCall.call();
    }

    /**
     * Same either-or pattern as the other forwarders: a present client fully replaces the fallback
     * behaviour.
     */
    public void onReceivedTitle(WebView view, String title, VoidSuperCall superCall) {
        if (client != null) {
            client.onReceivedTitle(view, title);
        } else {
            superCall.call();
        }
    }

    public void onReceivedIcon(WebView view, Bitmap icon, VoidSuperCall superCall) {
        if (client != null) {
            client.onReceivedIcon(view, icon);
        } else {
            superCall.call();
        }
    }

    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed, VoidSuperCall superCall) {
        if (client != null) {
            client.onReceivedTouchIconUrl(view, url, precomposed);
        } else {
            superCall.call();
        }
    }

    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, VoidSuperCall superCall) {
        if (client != null) {
            client.onShowCustomView(view, callback);
        } else {
            superCall.call();
        }
    }

    /**
     * Routes to the three-argument onShowCustomView overload that takes the requested orientation.
     */
    public void onShowCustomViewWithOrientation(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback, VoidSuperCall superCall) {
        if (client != null) {
            client.onShowCustomView(view, requestedOrientation, callback);
        } else {
            superCall.call();
        }
    }

    public void onHideCustomView(VoidSuperCall superCall) {
        if (client != null) {
            client.onHideCustomView();
        } else {
            superCall.call();
        }
    }

    /**
     * The boolean comes from whichever side ran and is returned unchanged; under WebChromeClient's
     * contract, true means the handler takes charge of the new window through resultMsg.
     */
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg, ResultSuperCall<Boolean> superCall) {
        boolean result;
        if (client != null) {
            result = client.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        } else {
            result = superCall.call();
        }
        return result;
    }

    public void onRequestFocus(WebView view, VoidSuperCall superCall) {
        if (client != null) {
            client.onRequestFocus(view);
        } else {
            superCall.call();
        }
    }

    public void onCloseWindow(WebView window, VoidSuperCall superCall) {
        if (client != null) {
            client.onCloseWindow(window);
        } else {
            superCall.call();
        }
    }

    /**
     * The JS dialog handlers return true when the handler owns the JsResult and must confirm or
     * cancel it, so the value has to pass through unmodified.
     */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result, ResultSuperCall<Boolean> superCall) {
        boolean retVal;
        if (client != null) {
            retVal = client.onJsAlert(view, url, message, result);
        } else {
            retVal = superCall.call();
        }
        return retVal;
    }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result, ResultSuperCall<Boolean> superCall) {
        boolean retVal;
        if (client != null) {
            retVal = client.onJsConfirm(view, url, message, result);
        } else {
            retVal = superCall.call();
        }
        return retVal;
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result, ResultSuperCall<Boolean> superCall) {
        boolean retVal;
        if (client != null) {
            retVal = client.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            retVal = superCall.call();
        }
        return retVal;
    }

    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result, ResultSuperCall<Boolean> superCall) {
        boolean retVal;
        if (client != null) {
            retVal = client.onJsBeforeUnload(view, url, message, result);
        } else {
            retVal = superCall.call();
        }
        return retVal;
    }

    /**
     * Quota and geolocation callbacks must hand their updater or callback to exactly one handler,
     * which the either-or branch ensures.
     */
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater, VoidSuperCall superCall) {
        if (client != null) {
            client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        } else {
            superCall.call();
        }
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback, VoidSuperCall superCall) {
        if (client != null) {
            client.onGeolocationPermissionsShowPrompt(origin, callback);
        } else {
            superCall.call();
        }
    }

    public void onGeolocationPermissionsHidePrompt(VoidSuperCall superCall) {
        if (client != null) {
            client.onGeolocationPermissionsHidePrompt();
        } else {
            superCall.call();
        }
    }

    /**
     * The permission request object goes to one handler, which is then responsible for granting or
     * denying it.
     */
    public void onPermissionRequest(PermissionRequest request, VoidSuperCall superCall) {
        if (client != null) {
            client.onPermissionRequest(request);
        } else {
            superCall.call();
        }
    }

    public void onPermissionRequestCanceled(PermissionRequest request, VoidSuperCall superCall) {
        if (client != null) {
            client.onPermissionRequestCanceled(request);
        } else {
            superCall.call();
        }
    }

    /**
     * The result from either side is returned as is, with no change or default of its own.
     */
    public boolean onJsTimeout(ResultSuperCall<Boolean> superCall) {
        boolean result;
        if (client != null) {
            result = client.onJsTimeout();
        } else {
            result = superCall.call();
        }
        return result;
    }

    /**
     * Overload taking the raw message, line number and source, kept apart from the ConsoleMessage
     * overload below.
     */
    public void onConsoleMessage(String message, int lineNumber, String sourceID, VoidSuperCall superCall) {
        if (client != null) {
            client.onConsoleMessage(message, lineNumber, sourceID);
        } else {
            superCall.call();
        }
    }

    /**
     * The returned boolean tells the WebView whether the message was handled, and a false result
     * leaves it to default handling.
     */
    public boolean onConsoleMessage(ConsoleMessage consoleMessage, ResultSuperCall<Boolean> superCall) {
        boolean result;
        if (client != null) {
            result = client.onConsoleMessage(consoleMessage);
        } else {
            result = superCall.call();
        }
        return result;
    }

    /**
     * Either side may return null, and null is passed through unchanged.
     */
    public Bitmap getDefaultVideoPoster(ResultSuperCall<Bitmap> superCall) {
        Bitmap result;
        if (client != null) {
            result = client.getDefaultVideoPoster();
        } else {
            result = superCall.call();
        }
        return result;
    }

    /**
     * Same pass-through: the view comes from whichever side ran, even when it is null.
     */
    public View getVideoLoadingProgressView(ResultSuperCall<View> superCall) {
        View result;
        if (client != null) {
            result = client.getVideoLoadingProgressView();
        } else {
            result = superCall.call();
        }
        return result;
    }

    /**
     * The callback is handed to exactly one side, which must deliver the visited URLs to it.
     */
    public void getVisitedHistory(ValueCallback<String[]> callback, VoidSuperCall superCall) {
        if (client != null) {
            client.getVisitedHistory(callback);
        } else {
            superCall.call();
        }
    }

    /**
     * Returning true means the handler will invoke filePathCallback itself, so the result must
     * come from the side that received the callback.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams, ResultSuperCall<Boolean> superCall) {
        boolean result;
        if (client != null) {
            result = client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        } else {
            result = superCall.call();
        }
        return result;
    }

    /**
     * Fallback supplied by the caller for void callbacks, run only when no client is wrapped,
     * except in onProgressChanged.
     */
    public interface VoidSuperCall {
        void call();
    }

    /**
     * Fallback that produces the return value when no client is wrapped; T matches the wrapped
     * callback's result type.
     */
    public interface ResultSuperCall<T> {
        T call();
    }
}
