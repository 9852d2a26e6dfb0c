/*
 * Drives the WebView capture path under Robolectric: the service is installed, and a WebView is
 * bound and loaded the way instrumented app code would do it. The test then plays the page's part
 * by calling the JavaScript bridge directly and reading back the JavaScript that the native side
 * evaluates. It covers script injection on page progress, the getConfig reply, event messages
 * turning into collector records, quoting of page text inside replies, and where the loader goes
 * after a script ending in a line comment. The main looper is idled after bridge messages so that
 * the work they post there runs before anything is checked.
 */
package com.tordenix.rum.android.sdk.webview6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.jsbridge.WebViewJavaScriptBridge;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.webview2.DefaultWebViewBridge;
import com.tordenix.rum.android.sdk.webview2.ScriptInjector;
import com.tordenix.rum.capture.webview.instrumentation.InternalWebChromeClient;
import com.tordenix.rum.config.ConfigManager;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewCaptureServiceTest {
    /**
     * Every reply to the page starts with this text and ends with "')"; tests strip both to get at
     * the JSON handed to the page callback.
     */
    private static final String REPLY = "javascript:window.__ALRBridge.handleMessageFromNative('";
    private Collector collector;
    private WebViewCaptureService service;

    @After
    public void tearDown() {
        if (service != null) {
            service.uninstall(RumTestSupport.captureConfig("h5"));
        }
        // The web config sits on the shared SdkConfig; clearing it keeps the config from one test
        // out of the next.
        SdkConfig.AppConfigHolder.getInstance().setWebConfig(null);
        if (collector != null) {
            collector.stop();
        }
    }

    @Test
    public void aLoadedWebViewGetsTheBridgeThatAnswersGetConfigAndTurnsEventsIntoRecords() throws Exception {
        collector = RumTestSupport.startCollector(null);
        // the web config as the native config library hands it over
        ConfigManager.configCallback(null, null,
                "{\"collectors\":[{\"name\":\"api\",\"enable\":false},{\"name\":\"jsError\",\"enable\":true},"
                        + "{\"name\":\"view\",\"spaMode\":\"history\"}]}");
        service = WebViewCaptureService.create(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        service.install(RumTestSupport.captureConfig("h5"));

        // what TrackInstrument.setWebViewClient / loadUrl call
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        WebViewCaptureService.bindViewClient(webView, new WebViewClient());
        WebViewCaptureService.captureEvent(webView, "https://example.com/index.html", (Map<String, String>) null);
        webView.loadUrl("https://example.com/index.html");

        // Binding is expected to turn on JavaScript, wrap the chrome client in
        // InternalWebChromeClient, and register the bridge under the name "ALRBridge".
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof InternalWebChromeClient);
        WebViewJavaScriptBridge bridge = (WebViewJavaScriptBridge) shadowOf(webView).getJavascriptInterface("ALRBridge");
        assertNotNull(bridge);

        // the page's progress reaches the wrapped chrome client: the H5 script is injected with the config
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 30);
        // Injection is checked by shape only: the config assignment comes first and the script
        // refers to the reply handler.
        String injected = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(injected.startsWith("window.__webview_rum={") && injected.contains("handleMessageFromNative"));

        // The page asks for its config with a callback id; the reply is evaluated after the main
        // looper runs, so it is idled before the script is read.
        bridge.postMessage("{\"type\":\"getConfig\",\"callback_id\":\"cb_1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(REPLY) && script.endsWith("')"));
        // Drops the prefix and the closing quote and parenthesis, leaving the JSON object passed
        // to the callback.
        JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 2));
        assertEquals("cb_1", reply.getString("callback_id"));
        assertEquals("history", reply.getJSONObject("data").getString("spaMode"));
        // The config's collectors list comes back as a map from name to enable flag, while view's
        // spaMode appears directly under data.
        assertFalse(reply.getJSONObject("data").getJSONObject("collectors").getBoolean("api"));
        assertTrue(reply.getJSONObject("data").getJSONObject("collectors").getBoolean("jsError"));
        // same page further on: no second injection
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // The last evaluated script is still the getConfig reply, which shows that progress 100 on
        // the same page injected nothing.
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());

        // The message's data field is itself a JSON string holding the view and an events list
        // with one page view and one image resource.
        String data = "{\"view\":{\"id\":\"v1\",\"name\":\"/index.html\"},\"events\":["
                + "{\"event_type\":\"view\",\"type\":\"pv\",\"url\":\"https://example.com/index.html\",\"loading_type\":\"initial_load\"},"
                + "{\"event_type\":\"resource\",\"type\":\"img\",\"name\":\"https://example.com/a.png\",\"url\":\"https://example.com/a.png\",\"duration\":12}]}";
        bridge.postMessage(new JSONObject().put("type", "event").put("data", data).toString());
        shadowOf(Looper.getMainLooper()).idle();

        // Records are matched by event_type; the view record takes its id from the payload's view
        // object and its url from the page-view event.
        JSONObject view = RumTestSupport.awaitRecord(collector, "event_type", "view", 10000);
        assertNotNull(view);
        assertEquals("https://example.com/index.html", view.getString("view.url"));
        assertEquals("v1", view.getString("view.id"));
        JSONObject resource = RumTestSupport.awaitRecord(collector, "event_type", "resource", 10000);
        assertNotNull(resource);
        assertEquals("example.com", resource.getString("resource.domain"));
        assertEquals("https", resource.getString("url.scheme"));
    }

    @Test
    public void pageTextStaysInsideTheReplyAndOddEventFieldsAreDropped() throws Exception {
        // No collector is started here, so tearDown skips stopping it; only the reply text and the
        // handling of malformed events are checked.
        service = WebViewCaptureService.create(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        service.install(RumTestSupport.captureConfig("h5"));
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        WebViewCaptureService.bindViewClient(webView, new WebViewClient());
        WebViewCaptureService.captureEvent(webView, "https://example.com/index.html", (Map<String, String>) null);
        WebViewJavaScriptBridge bridge = (WebViewJavaScriptBridge) shadowOf(webView).getJavascriptInterface("ALRBridge");

        // The apostrophe would end the single-quoted literal in the reply unless it is escaped;
        // jsLiteral fails on a bare quote and undoes the escapes.
        String callbackId = "cb_don't_wait";
        bridge.postMessage(new JSONObject().put("type", "getConfig").put("callback_id", callbackId).toString());
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(REPLY) && script.endsWith("')"));
        String text = jsLiteral(script.substring(REPLY.length(), script.length() - 2));
        assertEquals(callbackId, new JSONObject(text).getString("callback_id"));

        // events that are not a list, a view that is not an object: dropped on the main thread
        bridge.postMessage(new JSONObject().put("type", "event").put("data", "{\"view\":{\"id\":\"v1\"},\"events\":\"x\"}").toString());
        bridge.postMessage(new JSONObject().put("type", "event").put("data", "{\"view\":\"v1\",\"events\":[{\"event_type\":\"view\"}]}").toString());
        // The test passes as long as running both posted payloads on the main thread throws
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScriptEndingInALineCommentKeepsTheLoaderAfterIt() {
        // A source-map line comment at the end of the script; any code appended on that same line
        // would be commented out.
        String comment = "//# sourceMappingURL=webview-sdk.js.map";
        String wrapped = new ScriptInjector(new DefaultWebViewBridge()).wrapScript("window.a=1;" + comment);
        for (String line : wrapped.split("\n")) {
            // Every line that holds the comment must end with it, so the wrapper's own code always
            // starts on a later line.
            assertTrue(line, !line.contains(comment) || line.endsWith(comment));
        }
    }

    // the text a single-quoted JS literal stands for; an unescaped quote would end it early
    private static String jsLiteral(String body) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            assertFalse(body, c == '\'');
            // A backslash is dropped and the next character is copied as is, which also skips the
            // quote check for it; for example, the body don\'t yields don't.
            text.append(c == '\\' ? body.charAt(++i) : c);
        }
        return text.toString();
    }
}
