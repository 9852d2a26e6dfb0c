/*
 * Bridges a WebView page's script and the native RUM SDK. The page calls postMessage with a JSON
 * string whose "type" either asks for config or delivers a batch of page events. Each event in a
 * batch becomes one OpenTelemetry span: it is started, tagged with the batch's shared view id and
 * name plus fields for its kind, and ended at once. Config replies are built from the options'
 * remote config into a JSON response. That response is escaped into a javascript: call of
 * window.__ALRBridge.handleMessageFromNative and run on the WebView from the main thread. Only the
 * (Options, WebView) constructor sets the fields those config paths read.
 */
package com.tordenix.rum.capture.webview;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tordenix.rum.capture.resource.ResourceUrlFilterHandler;
import com.tordenix.rum.capture.webview.model.JsBridgeRequestDataBean;
import com.tordenix.rum.capture.webview.model.JsBridgeResponseBean;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.core.config.HostRule;
import com.tordenix.rum.core.config.NetworkTraceConfig;
import com.tordenix.rum.core.config.SDKConfig;
import com.tordenix.rum.core.utils.Utils;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import io.opentelemetry.api.trace.Span;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The communication interface with client js
 */
public class ALRBridgeInterface {

    private static final String TAG = "ALRBridgeInterface";

    /**
     * Source of remoteConfig when config replies are built; set only by the (Options, WebView)
     * constructor.
     */
    private Options options;
    /**
     * Set only by the deprecated constructor, like mContext below.
     */
    private JsReceiver mJsReceiver;
    Context mContext;
    /**
     * Page on which config replies are run, through evaluateJavascript or loadUrl.
     */
    private WebView mWebView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Deprecated callback contract; this class only stores an instance of it.
     */
    @Deprecated
    public interface JsReceiver {

        /**
         * H5 sendEvent
         */
        void sendEvent(String name, String data);

        void sendEvent(String data);

        /**
         * H5 addEventListener
         */
        void addEventListener(String eventKey, String netEventScene);
    }

    /**
     * Leaves options and mWebView null, so an instance built this way cannot serve getConfig or
     * updateConfigToWebView, which read both.
     */
    @Deprecated
    public ALRBridgeInterface(Context context, JsReceiver jsReceiver) {
        this.mJsReceiver = jsReceiver;
        this.mContext = context;
    }

    /**
     * Required for config replies, since buildCallbackMethod reads options.remoteConfig and the
     * posted Runnables call mWebView.
     */
    public ALRBridgeInterface(Options options, WebView webView) {
        this.options = options;
        this.mWebView = webView;
    }

    /**
     * ALR_H5 receives message
     *
     * @param content data
     */
    @JavascriptInterface
    public void postMessage(String content) {
        // Called from page script; expects e.g. {"type":"getConfig","callback_id":"7"} or
        // {"type":"event","data":"..."}, where data is itself a JSON string parsed again by
        // sendEvent.
        String type = "";

        Logger.infof(TAG, "postMessage" + JSON.toJSONString(content));

        // Invalid JSON, a missing "type" (a switch on a null String throws NullPointerException)
        // and any exception thrown by the handlers are all caught and logged here, so nothing is
        // thrown back to the JS caller.
        try {
            JSONObject message = JSON.parseObject(content);
            type = message.getString("type");

            switch (type) {
                case "getConfig":
                    // The id is echoed in the reply so the page can match the answer to its
                    // request.
                    getConfig(message.getString("callback_id"));
                    break;
                case "event":
                    sendEvent(message.getString("data"));
                    break;
                default:
                    Logger.warnf(TAG, "The type: %s, not support.", type);
            }
        } catch (Exception e) {
            Logger.errorf(TAG, "postMessage error: %s", e.getMessage());
        }
    }

    /**
     * Parses the batch into a bean with one view map and a list of string-keyed event maps, then
     * emits one span per event; every span gets screen.id and screen.name from that shared view.
     */
    private void sendEvent(String content) {
        Logger.infof(TAG, "sendEvent"+ JSON.toJSONString(content));

        // A null content throws here; postMessage's catch logs it.
        if(content.isEmpty()){
            Logger.warn(TAG, "H5 data is empty");
            return;
        }

        JsBridgeRequestDataBean jsBridgeRequestData = JSONObject.parseObject(content, JsBridgeRequestDataBean.class);
        if (jsBridgeRequestData == null){
            Logger.warn(TAG, "H5 data is empty");
            return;
        }

        ArrayList<Map<String, String>> events = jsBridgeRequestData.getEvents();
        // An empty batch is dropped before any span is started.
        if (events.isEmpty()){
            Logger.warn(TAG, "H5 events is empty");
            return;
        }

        Map<String,String> view = jsBridgeRequestData.getView();
        // An empty view drops the whole batch, since every span kind takes its screen id and name
        // from it.
        if (view.isEmpty()){
            Logger.warn(TAG, "H5 View is empty");
            return;
        }

        // Events are handled one by one: a missing event_type skips only that event, and the
        // per-event try keeps one bad event from stopping the rest.
        for (Map<String, String> event : events) {
            String eventType = event.get("event_type");
            if (eventType == null){
                Logger.warn(TAG, "The event type is null");
                continue;
            }

            try {
                switch (eventType) {
                    case "view":
                        // The span is ended right after tagging, so its own duration is not the
                        // page timing; load, paint and DOM timings are carried as string
                        // attributes copied from the event map.
                        Span viewSpan = AlibabaCloudOTel.startSpan(event.get("name"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "alr.event", "view");
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.id", view.get("id"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.name", view.get("name"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.type", "h5");
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.url", event.get("url"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "last.screen.url", event.get("referrer"));
                        // Fixed to false for every view reported through this bridge.
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.is_custom", false);
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.loading_type", event.get("loading_type"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.load.duration", event.get("load_event"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.duration", event.get("time_spent"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.first_contentful_paint", event.get("first_contentful_paint"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.first_paint", event.get("first_paint"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.first_input_delay", event.get("first_input_delay"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.first_input_time", event.get("first_input_time"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.cumulative_layout_shift", event.get("cumulative_layout_shift"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.dom_interactive", event.get("dom_interactive"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "screen.dom_content_loaded", event.get("dom_content_loaded"));
                        AlibabaCloudOTel.addAttributes(viewSpan, "view.dom_complete", event.get("dom_complete"));
                        AlibabaCloudOTel.endSpan(viewSpan);
                        break;
                    case "resource":
                        // Resource span; both the span name and url.path come from the event's
                        // "name", while url.full and url.scheme come from "url".
                        Span resourceSpan = AlibabaCloudOTel.startSpan(event.get("name"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "alr.event", "resource");
                        AlibabaCloudOTel.addAttributes(resourceSpan, "screen.id", view.get("id"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "screen.name", view.get("name"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "resource.type", event.get("type"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "url.full", event.get("url"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "url.path", event.get("name"));
                        // The scheme is derived from the full URL by Utils rather than sent by the
                        // page.
                        AlibabaCloudOTel.addAttributes(resourceSpan, "url.scheme", Utils.getSchemeFromUrl(event.get("url")));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "http.request.method", event.get("method"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "error.type", event.get("message"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "http.response.status_code", event.get("status_code"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "resource.timing_data", event.get("timing_data"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "http.client.success", event.get("success"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "http.client.request.duration", event.get("duration"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "http.response.size", event.get("size"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "http.client.response.first_byte.duration", event.get("first_byte_duration"));
                        AlibabaCloudOTel.addAttributes(resourceSpan, "resource.trace_id", event.get("trace_id"));

                        // Defaults to "" so the request-header attribute is always set. If
                        // trace_data is a JSON object holding "headers", that value is stored as
                        // text, e.g. {"headers":{"traceparent":"00-..."}} stores the headers
                        // object's JSON.
                        String resourceRequestTraceHeader = "";
                        String traceData = event.get("trace_data");
                        if (traceData != null){
                            if (!traceData.isEmpty()){
                                // Malformed trace_data throws here; the per-event catch below logs
                                // it and moves on to the next event.
                                JSONObject jsonObject = JSON.parseObject(traceData);
                                if (jsonObject.containsKey("headers")){
                                    resourceRequestTraceHeader = jsonObject.getString("headers");
                                }
                            }
                        }
                        AlibabaCloudOTel.addAttributes(resourceSpan, "resource.request.trace.header", resourceRequestTraceHeader);
                        // Always set to an empty string for bridge-reported resources.
                        AlibabaCloudOTel.addAttributes(resourceSpan, "resource.response.trace.header", "");
                        AlibabaCloudOTel.endSpan(resourceSpan);
                        break;
                    case "action":
                        // Action span; action.info and action.xpath are both filled from the
                        // event's method_info.
                        Span actionSpan = AlibabaCloudOTel.startSpan(event.get("name"));
                        AlibabaCloudOTel.addAttributes(actionSpan, "alr.event", "action");
                        AlibabaCloudOTel.addAttributes(actionSpan, "screen.id", view.get("id"));
                        AlibabaCloudOTel.addAttributes(actionSpan, "screen.name", view.get("name"));
                        AlibabaCloudOTel.addAttributes(actionSpan, "action.type", event.get("type"));
                        AlibabaCloudOTel.addAttributes(actionSpan, "action.name", event.get("name"));
                        AlibabaCloudOTel.addAttributes(actionSpan, "action.is_custom", false);
                        AlibabaCloudOTel.addAttributes(actionSpan, "action.info", event.get("method_info"));
                        AlibabaCloudOTel.addAttributes(actionSpan, "action.xpath", event.get("method_info"));
                        AlibabaCloudOTel.addAttributes(actionSpan, "action.duration", event.get("duration"));
                        AlibabaCloudOTel.addAttributes(actionSpan, "action.snapshots", event.get("snapshots"));
                        AlibabaCloudOTel.endSpan(actionSpan);
                        break;
                    case "exception":
                        // Exception span; exception.type comes from the event's "name" and
                        // exception.category.type from its "type", with escaped fixed to false.
                        Span exceptionSpan = AlibabaCloudOTel.startSpan(event.get("name"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "alr.event", "exception");
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "screen.id", view.get("id"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "screen.name", view.get("name"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "exception.escaped", false);
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "exception.category.type", event.get("type"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "exception.type", event.get("name"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "exception.message", event.get("message"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "exception.stacktrace", event.get("stack"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "binary.images", event.get("binary_images"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "exception.file", event.get("file"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "exception.line", event.get("line"));
                        AlibabaCloudOTel.addAttributes(exceptionSpan, "exception.column", event.get("column"));
                        AlibabaCloudOTel.endSpan(exceptionSpan);
                        break;
                    case "longtask":
                        // Long-task span; stack, source, type and message are copied from the
                        // event as they are.
                        Span longtaskSpan = AlibabaCloudOTel.startSpan(event.get("name"));
                        AlibabaCloudOTel.addAttributes(longtaskSpan, "alr.event", "longtask");
                        AlibabaCloudOTel.addAttributes(longtaskSpan, "screen.id", view.get("id"));
                        AlibabaCloudOTel.addAttributes(longtaskSpan, "screen.name", view.get("name"));
                        AlibabaCloudOTel.addAttributes(longtaskSpan, "binary.images", event.get("binary_images"));
                        AlibabaCloudOTel.addAttributes(longtaskSpan, "longtask.stacktrace", event.get("stack"));
                        AlibabaCloudOTel.addAttributes(longtaskSpan, "longtask.source", event.get("source"));
                        AlibabaCloudOTel.addAttributes(longtaskSpan, "longtask.type", event.get("type"));
                        AlibabaCloudOTel.addAttributes(longtaskSpan, "longtask.message", event.get("message"));
                        AlibabaCloudOTel.endSpan(longtaskSpan);
                        break;
                    default:
                        // Unknown kinds are logged and skipped without starting a span.
                        Logger.warnf(TAG, "The event type is not supported: %s", event.get("event_type"));
                }
            }catch (Exception e){
                // Logs the whole event as JSON so a failing event can be found; the loop goes on
                // with the next one.
                Logger.warnf(TAG, "The event type is not supported: %s, %s", JSON.toJSONString(event), e.getMessage());
            }
        }

    }

    private void getConfig(String callbackId) {
        Logger.infof(TAG, "getConfig");
        // Built on the calling thread; only running it on the page is posted to the main thread.
        final String method = buildCallbackMethod("getConfig", callbackId);

        // WebView methods must be called on the UI thread, while @JavascriptInterface calls arrive
        // on another thread, so the script is posted through mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // From API 19 the script runs through evaluateJavascript with no result callback;
                // below that, loadUrl runs it because the string starts with "javascript:".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(method, null);
                } else {
                    Logger.warnf(TAG, "This Android Device may be low than 4.4. The current version of the system does not support the callback method");
                    mWebView.loadUrl(method);
                }
            }
        });
    }

    public void updateConfigToWebView() {
        Logger.infof(TAG, "UpdateConfigToWebView");
        // For the "updateConfig" type buildCallbackMethod sets no callback_id, so this id string
        // is never used; the page gets an unrequested config push.
        final String updateConfig = buildCallbackMethod("updateConfig", "123123123");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(updateConfig, null);
                } else {
                    Logger.warnf(TAG, "This Android Device may be low than 4.4. The current version of the system does not support the callback method");
                    mWebView.loadUrl(updateConfig);
                }
            }
        });
    }

    /**
     * Returns javascript:window.__ALRBridge.handleMessageFromNative('<escaped JSON>') for {type,
     * callback_id, data}. When remoteConfig is null, data stays an empty map and the page gets
     * only type and callback id.
     */
    private String buildCallbackMethod(String type, String callbackId){
        JsBridgeResponseBean responseData = new JsBridgeResponseBean();
        responseData.setType(type);

        // Only a getConfig reply, matched case-insensitively, carries the page's callback id.
        if (type.equalsIgnoreCase("getConfig")){
            responseData.setCallback_id(callbackId);
        }

        Map<String, Object> data = new HashMap<>();

        SDKConfig sdkConfigData = options.remoteConfig;
        if (sdkConfigData != null){
            List<CaptureConfig> captureConfigList = sdkConfigData.getCaptureConfigList();
            // The first capture config named "routechange" sets spaMode: a sampling rate of
            // exactly 100 gives "auto", anything else (e.g. 50) gives the string "false", and with
            // no such entry the key is left out.
            for (CaptureConfig captureConfig : captureConfigList){
                if ((captureConfig.getName()).equals("routechange")){
                    if (captureConfig.getSamplingRate() == 100){
                        data.put("spaMode", "auto");
                    }else {
                        data.put("spaMode", "false");
                    }
                    break;
                }
            }

            // Session settings are fixed and do not depend on the remote config.
            Map<String, String> session = new HashMap<>();
            session.put("sampleRate", "1");
            session.put("storage", "localStorage");
            data.put("session", session);

            // Only allowedUrls depends on the remote config; enable, tracestate and sample are
            // fixed.
            Map<String, Object> tracing = new HashMap<>();
            List<Map<String, Object>> allowedUrls = new ArrayList<>();
            tracing.put("tracestate", true);
            tracing.put("enable", true);
            tracing.put("sample", 100);

            NetworkTraceConfig networkTraceConfig = sdkConfigData.getNetworkTraceConfig();
            // Maps each host rule's request-header rules to the propagator types sent to the page.
            ResourceUrlFilterHandler resourceUrlFilterHandler = new ResourceUrlFilterHandler(options);

            if (networkTraceConfig != null){
                // With no white rules, allowedUrls stays an empty list but is still sent.
                if (networkTraceConfig.getHostWhiteRules() != null && !networkTraceConfig.getHostWhiteRules().isEmpty()){
                    List<HostRule> hostWhiteRules = networkTraceConfig.getHostWhiteRules();
                    for(int i=0;i < hostWhiteRules.size();i++){
                        HostRule hostRule = hostWhiteRules.get(i);
                        String host = hostRule.getHost();
                        if (host.isEmpty()){
                            continue;
                        }
                        Map<String, Object> allowedUrl = new HashMap<>();
                        allowedUrl.put("match", "https://" + host);
                        allowedUrl.put("propagatorTypes", resourceUrlFilterHandler.getPropagatorType(hostRule.getRequestHeaderRules()));
                        allowedUrls.add(allowedUrl);
                    }
                }
            }

            tracing.put("allowedUrls", allowedUrls);
            data.put("tracing", tracing);

            // Every collector is switched on no matter what the remote config says.
            Map<String, Object> collectors = new HashMap<>();
            collectors.put("perf", true);
            collectors.put("webVitals", true);
            collectors.put("api", true);
            collectors.put("staticResource", true);
            collectors.put("consoleError", true);
            collectors.put("jsError", true);
            collectors.put("action", true);
            data.put("collectors", collectors);

            // Fixed reporting values passed to the page as they are.
            Map<String, Object> reportConfig = new HashMap<>();
            reportConfig.put("flushTime", 3000);
            reportConfig.put("maxEventCount", 20);
            data.put("reportConfig", reportConfig);

        }

        responseData.setData(data);
        Logger.infof(TAG, "buildCallbackMethod"+ JSON.toJSONString(responseData));

        // The JSON is placed inside a single-quoted JS string literal, so it is escaped first;
        // otherwise a ' in any config value would end the literal and break the call.
        return String.format("javascript:window.__ALRBridge.handleMessageFromNative('%s')", escapeJsSingleQuoted(JSON.toJSONString(responseData)));
    }

    private static String escapeJsSingleQuoted(String value) {
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

}
