/*
 * Attaches monitoring to Android WebViews by keeping one WebViewSession per view in SessionCache
 * and wrapping the view's clients. The two hook methods record the app's clients into a session,
 * creating it if needed, and then register the JavaScript bridge. initWebView replaces the live
 * clients with wrappers that route callbacks back here. onProgressChanged compares the new
 * progress and URL with the values stored in the session to decide whether to inject the script
 * again. Session creation must come first, because addJavascriptInterface and initWebView only
 * look up an existing session and do nothing without one.
 */
package com.tordenix.rum.capture.webview.instrumentation;

import android.annotation.SuppressLint;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.websession.SessionCache;
import com.tordenix.rum.android.sdk.websession.WebViewSession;
import com.tordenix.rum.android.sdk.jsbridge.WebViewJavaScriptBridge;
import com.tordenix.rum.android.sdk.core.CommonConstants;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.webbridge.WebViewBridge;
import com.tordenix.rum.android.sdk.webbridge.WebViewChecker;
import com.tordenix.rum.android.sdk.webbridge.WebViewHelper;
import com.tordenix.rum.android.sdk.webview.WebViewClientDelegate;
import com.tordenix.rum.android.sdk.webview.WebViewListener;
import com.tordenix.rum.android.sdk.webview2.DefaultWebViewBridge;
import com.tordenix.rum.android.sdk.webview2.ScriptInjector;
import com.tordenix.rum.android.sdk.webview2.WebViewValidator;

import java.util.Map;

public class Instrumentation {

    public static final String TAG = "WebView [Instrumentation]";
    public final SdkConfig config;
    /**
     * Used for every direct WebView access: reading the identity and original URL, changing
     * JavaScript settings and registering the bridge.
     */
    public final WebViewBridge webViewAccessor;
    public final WebViewHelper scriptInjector;
    /**
     * Every public entry point checks this first, so an invalid view leaves the session and
     * clients untouched.
     */
    public final WebViewChecker validator;
    
    // Flutter detection cache
    public static volatile boolean flutterClassChecked = false;
    /**
     * Stays null when the lookup failed; it is written before the volatile flag, so any thread
     * that sees the flag as true also sees this value.
     */
    public static Class<?> flutterChromeClientClass = null;

    /**
     * Lets callers supply every collaborator, for example to substitute test doubles.
     */
    public Instrumentation(SdkConfig config, WebViewBridge webViewAccessor, WebViewHelper scriptInjector, WebViewChecker validator) {
        this.config = config;
        this.webViewAccessor = webViewAccessor;
        this.scriptInjector = scriptInjector;
        this.validator = validator;
    }

    /**
     * Default wiring, where the validator and the injector share the same bridge instance as this
     * object.
     */
    public Instrumentation(SdkConfig config) {
        this.config = config;
        webViewAccessor = new DefaultWebViewBridge();
        validator = new WebViewValidator(webViewAccessor);
        scriptInjector = new ScriptInjector(webViewAccessor);
    }

    /**
     * Check if Flutter WebView is available in the classpath.
     * This is done once and cached.
     * 
     * @return true if Flutter WebView plugin is present, false otherwise
     */
    public static boolean isFlutterWebViewAvailable() {
        // Double-checked locking: the unsynchronized read keeps later calls cheap, and the second
        // check inside the lock stops two threads from both doing the lookup.
        if (!flutterClassChecked) {
            synchronized (Instrumentation.class) {
                if (!flutterClassChecked) {
                    try {
                        flutterChromeClientClass = Class.forName(
                            "io.flutter.plugins.webviewflutter.WebChromeClientProxyApi$SecureWebChromeClient"
                        );
                        RumLogger.debug(TAG, "Flutter WebView support is available");
                    } catch (ClassNotFoundException e) {
                        RumLogger.verbose(TAG, "Flutter WebView not found, using standard instrumentation");
                    }
                    // Set even when the class is missing, so the reflective lookup runs at most
                    // once per process and a miss is cached as a null class.
                    flutterClassChecked = true;
                }
            }
        }
        return flutterChromeClientClass != null;
    }

    /**
     * Calls updateConfig on the bridge of every cached session, skipping null sessions and
     * sessions whose bridge was never created.
     */
    public void disposeAll() {
        Map<?, ?> allSessions = SessionCache.getAllSessions();
        if (allSessions == null || allSessions.isEmpty()) {
            return;
        }
        
        for (Map.Entry<?, ?> entry : allSessions.entrySet()) {
            // The cast assumes every cached value is a WebViewSession; any other type would throw
            // ClassCastException and stop the loop.
            WebViewSession webViewSession = (WebViewSession) entry.getValue();
            if (webViewSession == null) {
                continue;
            }
            
            WebViewJavaScriptBridge jsBridge = webViewSession.getBridge();
            if (jsBridge == null) {
                continue;
            }
            
            jsBridge.updateConfig();
        }
    }

    public void hookWebViewClient(WebView instance, WebViewClient webViewClient) {
        if (!validator.isValidWebView(instance)) {
            return;
        }

        String url = webViewAccessor.getIdentity(instance);
        RumLogger.verbose(TAG, "<setWebViewClient> start, identity: %s", url);

        // getOrCreateSession guarantees that the session exists, which the next call needs.
        WebViewSession session = SessionCache.getOrCreateSession(instance);
        session.setWebViewClient(webViewClient);
        // The jsInterfaceAdded flag makes repeated hook calls register the bridge only once.
        addJavascriptInterface(instance);
        RumLogger.verbose(TAG, "<setWebViewClient> end, identity: %s", url);
    }

    public void hookWebChromeClient(WebView instance, WebChromeClient webChromeClient) {
        if (!validator.isValidWebView(instance)) {
            return;
        }

        String url = webViewAccessor.getIdentity(instance);
        RumLogger.verbose(TAG, "<setWebChromeClient> start, identity: %s", url);

        WebViewSession session = SessionCache.getOrCreateSession(instance);
        session.setWebChromeClient(webChromeClient);
        addJavascriptInterface(instance);
        RumLogger.verbose(TAG, "<setWebChromeClient> end, identity: %s", url);
    }

    public void initWebView(WebView instance, String url) {
        if (!validator.isValidWebView(instance)) {
            RumLogger.warning(TAG, "<initWebView> webview is invalid");
            return;
        }

        String identity = webViewAccessor.getIdentity(instance);
        if (!validator.isValidIdentity(identity)) {
            RumLogger.warning(TAG, "<initWebView> webview identity invalid: %s", identity);
            return;
        }

        RumLogger.verbose(TAG, "<initWebView> start, identity: %s, url: %s", identity, url);

        // Only has an effect if a hook or an earlier progress event has already created the
        // session.
        addJavascriptInterface(instance);
        
        // getSession does not create a session, so a view that never went through a hook gets no
        // wrapped clients.
        WebViewSession session = SessionCache.getSession(instance);
        if (session != null) {
            WebViewClient currentWebViewClient = session.getWebViewClient();
            // The instanceof check stops a second initWebView call from wrapping a delegate inside
            // another delegate; the stored client, which may be null, becomes the wrapped one.
            if (!(currentWebViewClient instanceof WebViewClientDelegate)) {
                instance.setWebViewClient(new WebViewClientDelegate(currentWebViewClient));
            }

            WebChromeClient currentWebChromeClient = session.getWebChromeClient();
            if (!(currentWebChromeClient instanceof WebViewListener)) {
                // Use specialized Flutter wrapper if needed
                if (isFlutterChromeClient(currentWebChromeClient)) {
                    RumLogger.debug(TAG, "<initWebView> WebChromeClient is a Flutter SecureWebChromeClient");
                    instance.setWebChromeClient(new InternalFlutterWebChromeClient(this, currentWebChromeClient));
                } else {
                    RumLogger.verbose(TAG, "<initWebView> WebChromeClient is a normal WebChromeClient");
                    instance.setWebChromeClient(new InternalWebChromeClient(this, currentWebChromeClient));
                }
            }
        }

        RumLogger.verbose(TAG, "<initWebView> end, identity: %s", identity);
    }

    public void onProgressChanged(WebView instance, int newProgress) {
        RumLogger.verbose(TAG, "<onProgressChanged> start");

        // Checks run from cheapest to most specific, and the first failure returns without
        // touching the session.
        if (!validator.isSupported()) {
            RumLogger.warning(TAG, "<onProgressChanged> webview injection is not supported");
            return;
        }

        if (!validator.isValidWebView(instance)) {
            RumLogger.warning(TAG, "<onProgressChanged> webview is invalid");
            return;
        }

        if (!validator.isValidProgress(newProgress)) {
            RumLogger.warning(TAG, "<onProgressChanged> invalid progress: %d", newProgress);
            return;
        }

        // get identity
        String url = webViewAccessor.getIdentity(instance);
        if (!validator.isValidIdentity(url)) {
            RumLogger.warning(TAG, "<onProgressChanged> webview identity invalid: %s", url);
            return;
        }

        RumLogger.verbose(TAG, "<onProgressChanged> identity: %s, progress: %d", url, newProgress);

        // skip injection while the original url is empty
        String newUrl = webViewAccessor.getOriginalUrl(instance);
        // A view whose original URL is not yet valid has nothing loaded to inject into, so no
        // state is recorded.
        if (!validator.isValidUrl(newUrl)) {
            RumLogger.debug(TAG, "<onProgressChanged> webview original url is empty, skip inject script");
            return;
        }

        WebViewSession session = SessionCache.getOrCreateSession(instance);
        // The injector decides from the previous state whether to inject. For example, a session
        // injected at progress 100 on page A that now reports progress 10 on page B may get a
        // fresh injection; the flag is cleared first so the log shows the reset.
        if (scriptInjector.shouldInject(session.injected, newProgress, session.progress, newUrl, session.url)) {
            if (session.injected) {
                session.injected = false;
                RumLogger.verbose(TAG, "<onProgressChanged> reset injection state, newProgress: %d, state.progress: %d, newUrl: %s, state.url: %s", newProgress, session.progress, newUrl, session.url);
            }
            // The identity is passed here, not newUrl, so the injector keys its work by view.
            scriptInjector.injectScript(instance, url);
            session.injected = true;
        }
        // Progress and URL are stored even when nothing was injected, so the next call compares
        // against the latest event.
        session.progress = newProgress;
        session.url = newUrl;

        RumLogger.verbose(TAG, "<onProgressChanged> end");
    }
    
    /**
     * Check if the WebChromeClient is a Flutter SecureWebChromeClient.
     * Uses the class looked up by reflection.
     * 
     * @param chromeClient The WebChromeClient to check
     * @return true if it's a Flutter SecureWebChromeClient, false otherwise
     */
    public final boolean isFlutterChromeClient(WebChromeClient chromeClient) {
        // Returning early here also guarantees that flutterChromeClientClass is non-null at the
        // isInstance call below.
        if (chromeClient == null || !isFlutterWebViewAvailable()) {
            return false;
        }
        
        // Use reflection to check if the instance is of Flutter's SecureWebChromeClient type
        return flutterChromeClientClass.isInstance(chromeClient);
    }

    @SuppressLint({"ObsoleteSdkInt", "SetJavaScriptEnabled"})
    public final void addJavascriptInterface(WebView webView) {
        WebViewSession session = SessionCache.getSession(webView);
        if (session == null) {
            RumLogger.verbose(TAG, "<addJavascriptInterface> webview state is null");
            return;
        }

        String identity = webViewAccessor.getIdentity(webView);
        RumLogger.verbose(TAG, "<addJavascriptInterface> start, identity: %s", identity);

        if (session.jsInterfaceAdded) {
            RumLogger.verbose(TAG, "<addJavascriptInterface> webview has been added javascript interface. identity: %s", identity);
            return;
        }

        if (!webViewAccessor.isJavaScriptEnabled(webView)) {
            webViewAccessor.setJavaScriptEnabled(webView, true);
            webViewAccessor.setWebContentsDebuggingEnabled(true);
            RumLogger.verbose(TAG, "<addJavascriptInterface> enable javascript. identity: %s", identity);
        }

        try {
            // The bridge is stored on the session before registration, so updates reach it even if
            // registration throws. In that case jsInterfaceAdded stays false, and a later call
            // retries with a new bridge.
            WebViewJavaScriptBridge jsBridge = new WebViewJavaScriptBridge(config, webView);
            session.setBridge(jsBridge);
            webViewAccessor.addJavascriptInterface(webView, jsBridge, CommonConstants.bridgeName);
            session.jsInterfaceAdded = true;
        } catch (Throwable throwable) {
            RumLogger.verbose(TAG, "<addJavascriptInterface> add javascript interface failed. identity: %s, error: %s", identity, throwable.getMessage());
        }

        RumLogger.verbose(TAG, "<addJavascriptInterface> end, identity: %s", identity);
    }
}
