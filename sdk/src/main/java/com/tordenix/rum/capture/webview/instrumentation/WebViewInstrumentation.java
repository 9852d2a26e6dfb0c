/*
 * Attaches a JavaScript bridge to app WebViews and wraps their clients so that page progress can
 * trigger script injection. traceSetWebViewClient and traceSetWebChromeClient record the app's own
 * clients in a per-view entry from WebViewEntries and try to add the bridge. initWebView then
 * installs a DelegatingWebViewClient and a wrapping WebChromeClient, chosen by whether the
 * original is a Flutter plugin client. WebChromeClientDelegate forwards progress to
 * onProgressChanged, which asks the helper whether to inject. Flutter detection is cached in
 * static fields shared by all instances, and releaseStates releases the WebViewState of every
 * tracked view.
 */
package com.tordenix.rum.capture.webview.instrumentation;

import android.annotation.SuppressLint;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.g0.WebViewCallbacks;
import com.tordenix.rum.android.sdk.g0.WebViewGuard;
import com.tordenix.rum.android.sdk.g0.WebViewHelper;
import com.tordenix.rum.android.sdk.bridge.WebViewState;
import com.tordenix.rum.android.sdk.config.CaptureConfig;
import com.tordenix.rum.android.sdk.config.Constants;
import com.tordenix.rum.android.sdk.impl.DefaultWebViewCallbacks;
import com.tordenix.rum.android.sdk.impl.DefaultWebViewGuard;
import com.tordenix.rum.android.sdk.impl.DefaultWebViewHelper;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.h0.WebViewEntries;
import com.tordenix.rum.android.sdk.h0.WebViewEntry;
import com.tordenix.rum.android.sdk.util.MapJsonConverter;
import com.tordenix.rum.android.sdk.webview.DelegatingWebViewClient;
import com.tordenix.rum.android.sdk.webview.JsBridge;

import java.util.Map;

public class WebViewInstrumentation {
    public static final String TAG = "WebView [Instrumentation]";

    /**
     * Guards a one-time probe for the Flutter plugin classes. The three class fields are written
     * only inside the synchronized block, before this flag is set. At most one of them becomes
     * non-null, because a later name is probed only when the earlier ones were not found.
     */
    public static volatile boolean flutterChecked = false;
    /**
     * Cached Flutter plugin client classes, probed newest first. Each stays null when its class is
     * not on the classpath.
     */
    public static Class<?> flutterV4Class = null;
    public static Class<?> flutterV3Class = null;
    public static Class<?> flutterV2Class = null;

    public final CaptureConfig config;
    public final WebViewCallbacks identityProvider;
    public final WebViewHelper injector;
    public final WebViewGuard validator;

    public WebViewInstrumentation(CaptureConfig config, WebViewCallbacks identityProvider, WebViewHelper injector, WebViewGuard validator) {
        this.config = config;
        this.identityProvider = identityProvider;
        this.injector = injector;
        this.validator = validator;
    }

    /**
     * The guard and the helper receive the same DefaultWebViewCallbacks instance that serves as
     * identityProvider, so all three share it.
     */
    public WebViewInstrumentation(CaptureConfig config) {
        this.config = config;
        this.identityProvider = new DefaultWebViewCallbacks();
        this.validator = new DefaultWebViewGuard(this.identityProvider);
        this.injector = new DefaultWebViewHelper(this.identityProvider);
    }

    /**
     * Double-checked lazy probe. Only the first caller looks up class names via
     * MapJsonConverter.findClass, stopping at the first one found; later calls just read the
     * cached fields. Example: if only the v3 class exists, v4 stays null, v3 is set, v2 is never
     * probed, and the result is true.
     */
    public static boolean isFlutterSupported() {
        if (!flutterChecked) {
            synchronized (WebViewInstrumentation.class) {
                if (!flutterChecked) {
                    // 检查 v4
                    flutterV4Class = MapJsonConverter.findClass("io.flutter.plugins.webviewflutter.WebChromeClientProxyApi$SecureWebChromeClient");
                    if (flutterV4Class != null) {
                        Logger.i(TAG, "Flutter WebView support is available, v4");
                    } else {
                        // 检查 v3
                        flutterV3Class = MapJsonConverter.findClass("io.flutter.plugins.webviewflutter.WebChromeClientHostApiImpl$SecureWebChromeClient");
                        if (flutterV3Class != null) {
                            Logger.i(TAG, "Flutter WebView support is available, v3");
                        } else {
                            // 检查 v2
                            flutterV2Class = MapJsonConverter.findClass("io.flutter.plugins.webviewflutter.WebChromeClientHostApiImpl$WebChromeClientImpl");
                            if (flutterV2Class != null) {
                                Logger.i(TAG, "Flutter WebView support is available, v2");
                            } else {
                                Logger.d(TAG, "Flutter WebView not found, using standard instrumentation");
                            }
                        }
                    }
                    // Set even when no class was found, so the reflective lookup is never
                    // repeated.
                    flutterChecked = true;
                }
            }
        }
        return flutterV4Class != null || flutterV3Class != null || flutterV2Class != null;
    }

    /**
     * Walks a snapshot from WebViewEntries and skips null entries and entries with no state. A
     * state exists only where injectJsBridge got as far as creating one.
     */
    public void releaseStates() {
        Map<WebView, WebViewEntry> snapshot = WebViewEntries.snapshotAll();
        if (null == snapshot || snapshot.isEmpty()) {
            return;
        }
        for (Map.Entry<WebView, WebViewEntry> entry : snapshot.entrySet()) {
            WebViewEntry session = entry.getValue();
            if (null == session || null == session.getState()) {
                continue;
            }
            // 释放每个 WebView 的状态
            session.getState().release();
        }
    }

    /**
     * Creates the entry if needed and records the app's client before adding the bridge. The order
     * matters because injectJsBridge returns early when no entry exists.
     */
    public void traceSetWebViewClient(WebView view, WebViewClient client) {
        if (!this.validator.isValidWebView(view)) {
            return;
        }
        String identity = this.identityProvider.getIdentity(view);
        Logger.d(TAG, "<setWebViewClient> start, identity: %s", identity);
        WebViewEntry webViewEntry = WebViewEntries.getOrCreateSession(view);
        webViewEntry.setWebViewClient(client);
        this.injectJsBridge(view);
        Logger.d(TAG, "<setWebViewClient> end, identity: %s", identity);
    }

    /**
     * Same flow as traceSetWebViewClient, but records the app's WebChromeClient on the entry for
     * initWebView to wrap later.
     */
    public void traceSetWebChromeClient(WebView view, WebChromeClient client) {
        if (!this.validator.isValidWebView(view)) {
            return;
        }
        String identity = this.identityProvider.getIdentity(view);
        Logger.d(TAG, "<setWebChromeClient> start, identity: %s", identity);
        WebViewEntry webViewEntry = WebViewEntries.getOrCreateSession(view);
        webViewEntry.setWebChromeClient(client);
        this.injectJsBridge(view);
        Logger.d(TAG, "<setWebChromeClient> end, identity: %s", identity);
    }


    /**
     * Requires a valid view and a valid identity. It uses findViewSession rather than
     * getOrCreateSession, so a view never passed through a trace call gets no bridge and no
     * wrapping.
     */
    public void initWebView(WebView webView, String url) {
        if (!this.validator.isValidWebView(webView)) {
            Logger.e(TAG, "<initWebView> webview is invalid");
            return;
        }
        String identity = this.identityProvider.getIdentity(webView);
        if (!this.validator.isValidIdentity(identity)) {
            Logger.e(TAG, "<initWebView> webview identity invalid: %s", identity);
            return;
        }
        Logger.d(TAG, "<initWebView> start, identity: %s, url: %s", identity, url);
        // 确保JsBridge已注入
        injectJsBridge(webView);
        // 获取WebViewEntry
        WebViewEntry webViewEntry = WebViewEntries.findViewSession(webView);
        if (webViewEntry != null) {
            // 尚未包装时才创建WebViewClient包装
            if (!(webViewEntry.getWebViewClient() instanceof DelegatingWebViewClient)) {
                WebViewClient client = webViewEntry.getWebViewClient();
                webView.setWebViewClient(new DelegatingWebViewClient(client));
            }

            // 处理 WebChromeClient
            WebChromeClient originalWebChromeClient = webViewEntry.getWebChromeClient();
            // Skipped when the stored client is already a JsBridge. Flutter clients get the
            // wrapper for their version, checked v4, v3, v2 in probe order. Any other client,
            // including null (isFlutterWebChromeClient returns false for null), gets
            // InternalWebChromeClient.
            if (!(originalWebChromeClient instanceof JsBridge)) {
                if (isFlutterWebChromeClient(originalWebChromeClient)) {
                    Logger.i(TAG, "<initWebView> WebChromeClient is a Flutter SecureWebChromeClient");
                
                    if (isFlutterV4Client(originalWebChromeClient)) {
                        webView.setWebChromeClient(new InternalFlutterWebChromeClientV4(this, originalWebChromeClient));
                    } else if (isFlutterV3Client(originalWebChromeClient)) {
                        webView.setWebChromeClient(new InternalFlutterWebChromeClientV3(this, originalWebChromeClient));
                    } else if (isFlutterV2Client(originalWebChromeClient)) {
                        webView.setWebChromeClient(new InternalFlutterWebChromeClientV2(this, originalWebChromeClient));
                    } else {
                        // 未知的flutter版本, 只记录错误
                        Logger.e(TAG, "<initWebView> WebChromeClient in flutter is not supported now, please contact Alibaba Cloud RUM team");
                    }
                } else {
                    Logger.d(TAG, "<initWebView> WebChromeClient is a normal WebChromeClient");
                    // 设置包装后的WebChromeClient
                    webView.setWebChromeClient(new InternalWebChromeClient(this, originalWebChromeClient));
                }
            }
        }
        Logger.d(TAG, "<initWebView> end, identity: %s", identity);
    }

    /**
     * Each failed check returns early and leaves the stored progress, url and injected flag
     * untouched. Once all checks pass, the helper decides from the previous injected flag,
     * progress and url against the new ones.
     */
    public void onProgressChanged(WebView view, int newProgress) {
        Logger.d(TAG, "<onProgressChanged> start");
        // 检查是否支持JS注入
        if (!this.validator.isSupported()) {
            Logger.e(TAG, "<onProgressChanged> webview injection is not supported");
            return;
        }
        // 检查WebView是否有效
        if (!this.validator.isValidWebView(view)) {
            Logger.e(TAG, "<onProgressChanged> webview is invalid");
            return;
        }
        // 检查进度值是否合法
        if (!this.validator.isValidProgress(newProgress)) {
            Logger.e(TAG, "<onProgressChanged> invalid progress: %d", newProgress);
            return;
        }
        // 检查标识是否合法
        String identity = this.identityProvider.getIdentity(view);
        if (!this.validator.isValidIdentity(identity)) {
            Logger.e(TAG, "<onProgressChanged> webview identity invalid: %s", identity);
            return;
        }
        Logger.d(TAG, "<onProgressChanged> identity: %s, progress: %d", identity, newProgress);
        // 检查URL是否有效
        String url = this.identityProvider.getOriginalUrl(view);
        if (!this.validator.isValidUrl(url)) {
            // An empty original URL is logged at info level rather than error, since it is treated
            // as a skip, not a failure.
            Logger.i(TAG, "<onProgressChanged> webview original url is empty, skip inject script");
            return;
        }
        // 获取WebView状态
        WebViewEntry state = WebViewEntries.getOrCreateSession(view);
        // 判断是否需要注入脚本
        boolean shouldInject = this.injector.shouldInject(state.injected, newProgress, state.progress, url, state.url);
        if (shouldInject) {
            // Clears the flag before re-injecting, so if injectScript throws it stays false rather
            // than claiming a script is present.
            if (state.injected){
                state.injected = false;
                Logger.d(TAG, "<onProgressChanged> reset injection state, newProgress: %d, state.progress: %d, newUrl: %s, state.url: %s", newProgress, state.progress, url, state.url);
            }
            // 执行注入
            this.injector.injectScript(view, identity);
            state.injected = true;
        }
        // 更新状态
        state.progress = newProgress;
        state.url = url;
        Logger.d(TAG, "<onProgressChanged> end");
    }

    /**
     * 判断是否是Flutter的WebChromeClient, 需要特殊处理
     */
    public final boolean isFlutterWebChromeClient(WebChromeClient client) {
        // Triggers the lazy probe through isFlutterSupported, then matches against whichever
        // cached class was found.
        if (client == null || !isFlutterSupported()) {
            return false;
        }
        // 使用缓存的 Class 检查，避免每次反射查找
        return (flutterV4Class != null && flutterV4Class.isInstance(client))
                || (flutterV3Class != null && flutterV3Class.isInstance(client))
                || (flutterV2Class != null && flutterV2Class.isInstance(client));
    }

    /**
     * Unlike isFlutterWebChromeClient, the three version checks do not run the probe. They return
     * false until the cached fields have been filled.
     */
    public final boolean isFlutterV4Client(WebChromeClient client) {
        return flutterV4Class != null && flutterV4Class.isInstance(client);
    }

    public final boolean isFlutterV3Client(WebChromeClient client) {
        return flutterV3Class != null && flutterV3Class.isInstance(client);
    }

    public final boolean isFlutterV2Client(WebChromeClient client) {
        return flutterV2Class != null && flutterV2Class.isInstance(client);
    }

    @SuppressLint({"ObsoleteSdkInt", "SetJavaScriptEnabled"})
    public final void injectJsBridge(WebView webView) {
        WebViewEntry webViewEntry = WebViewEntries.findViewSession(webView);
        if (null == webViewEntry) {
            Logger.d(TAG, "<addJavascriptInterface> webview state is null");
            return;
        }
        String identity = this.identityProvider.getIdentity(webView);
        Logger.d(TAG, "<addJavascriptInterface> start, identity: %s", identity);
        if (webViewEntry.jsInterfaceAdded) {
            Logger.d(TAG, "<addJavascriptInterface> webview has been added javascript interface. identity: %s", identity);
            return;
        } else {
            if (!this.identityProvider.isJavaScriptEnabled(webView)) {
                this.identityProvider.setJavaScriptEnabled(webView, true);
                this.identityProvider.setDebugEnabled(true);
                Logger.d(TAG, "<addJavascriptInterface> enable javascript. identity: %s", identity);
            }
            try {
                // The state is stored on the entry before the interface is added, so releaseStates
                // can reach it even if adding fails. jsInterfaceAdded is set only on success, so a
                // later call retries and replaces that state.
                WebViewState state = new WebViewState(this.config, webView);
                webViewEntry.setState(state);
                this.identityProvider.addJavascriptInterface(webView, state, Constants.JS_INTERFACE_NAME);
                webViewEntry.jsInterfaceAdded = true;
            } catch (Throwable e) {
                Logger.d(TAG, "<addJavascriptInterface> add javascript interface failed. identity: %s, error: %s", identity, e.getMessage());
            }
        }
        Logger.d(TAG, "<addJavascriptInterface> end, identity: %s", identity);
    }
}
