/*
 * Turns events reported by web content into trace spans. Each MapEnricher callback picks an event
 * label and an attribute writer and hands both to processEvent. processEvent asks the validator
 * for a span name, opens a span through the span manager, writes the shared attributes and then
 * the type-specific ones, and ends the span once it was created. Failures at any step are logged
 * and the event is dropped; nothing is thrown back to the caller. The no-argument constructor
 * wires in the WebView implementations of the three collaborators.
 */
package com.tordenix.rum.android.sdk.webview5;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.hooks.MapEnricher;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.processor.AttributeProcessor;
import com.tordenix.rum.android.sdk.processor.ProcessResult;
import com.tordenix.rum.android.sdk.processor.SpanManager;
import com.tordenix.rum.android.sdk.webview4.EventNameProcessor;
import com.tordenix.rum.android.sdk.webview4.WebViewAttributeProcessor;
import com.tordenix.rum.android.sdk.webview4.WebViewSpanManager;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventProcessor implements MapEnricher {
    public static final String TAG = "WebView [EventProcessor]";
    
    /**
     * Creates and ends the span for each event.
     */
    public final SpanManager spanTracer;
    /**
     * Every attribute on a span is written through this object, including null values taken from
     * keys the event map lacks.
     */
    public final AttributeProcessor attributeSetter;
    /**
     * Checks the event and view and, on success, supplies the span name as its result value.
     */
    public final com.tordenix.rum.android.sdk.processor.EventProcessor validator;

    public EventProcessor() {
        this(
            new WebViewSpanManager(),
            new WebViewAttributeProcessor(),
            new EventNameProcessor()
        );
    }

    public EventProcessor(
        SpanManager spanTracer,
        AttributeProcessor attributeSetter,
        com.tordenix.rum.android.sdk.processor.EventProcessor validator
    ) {
        this.spanTracer = spanTracer;
        this.attributeSetter = attributeSetter;
        this.validator = validator;
    }
    
    @Override
    public void enrichView(Map<String, Object> event, Map<String, String> view) {
        this.processViewEvent(event, view);
    }
    
    @Override
    public void enrichAction(Map<String, Object> event, Map<String, String> view) {
        this.processActionEvent(event, view);
    }
    
    @Override
    public void enrichLongTask(Map<String, Object> event, Map<String, String> view) {
        this.processLongTaskEvent(event, view);
    }
    
    @Override
    public void enrichException(Map<String, Object> event, Map<String, String> view) {
        this.processExceptionEvent(event, view);
    }
    
    @Override
    public void enrichResource(Map<String, Object> event, Map<String, String> view) {
        this.processResourceEvent(event, view);
    }
    
    public final void processViewEvent(Map<String, Object> event, Map<String, String> view) {
        // The label passed here is written to the span as the event_type attribute.
        this.processEvent(event, view, "view", new ViewWriter());
    }
    
    public final void processActionEvent(Map<String, Object> event, Map<String, String> view) {
        this.processEvent(event, view, "action", new ActionWriter());
    }
    
    public final void processLongTaskEvent(Map<String, Object> event, Map<String, String> view) {
        // The attribute label is "longTask", while MessageProcessor routes these events on the key
        // "longtask".
        this.processEvent(event, view, "longTask", new LongTaskWriter());
    }
    
    public final void processExceptionEvent(Map<String, Object> event, Map<String, String> view) {
        this.processEvent(event, view, "exception", new ExceptionWriter());
    }
    
    public final void processResourceEvent(Map<String, Object> event, Map<String, String> view) {
        this.processEvent(event, view, "resource", new ResourceWriter());
    }
    
    /**
     * Runs one event through four steps: validate, create the span, write attributes, end the
     * span. A failed validation or a null span stops before anything is written, and only a
     * warning is logged.
     */
    public final void processEvent(
        Map<String, Object> event, 
        Map<String, String> view, 
        String eventType, 
        AttributeWriter writer
    ) {
        try {
            ProcessResult result = validator.process(event, view);
            if (!result.isSuccess()) {
                RumLogger.warning(TAG,
                    "<processEvent> validation failed: %s", result.getError());
                return;
            }
            
            String spanName = result.getValue();
            TraceSpan span = spanTracer.createSpan(spanName);
            if (span == null) {
                RumLogger.warning(TAG,
                    "<processEvent> failed to create span for: %s", spanName);
                return;
            }
            
            // The finally block ends the span even when an attribute write throws, for example a
            // ClassCastException from a non-string view type. The exception then reaches the outer
            // catch and is logged.
            try {
                this.addCommonAttributes(span, event, view, eventType);
                writer.write(span, event);
            } finally {
                spanTracer.endSpan(span);
            }
        } catch (Exception e) {
            RumLogger.warning(TAG,
                "<processEvent> error processing %s event: %s", eventType, e.getMessage());
        }
    }
    
    /**
     * Writes the attributes every event type shares. session.id is read from the SessionManager
     * static at processing time. The view id and name come from the single view map that
     * accompanies the whole batch.
     */
    public final void addCommonAttributes(
        TraceSpan span,
        Map<String, Object> event,
        Map<String, String> view,
        String eventType
    ) {
        attributeSetter.setAttribute(span, "event_type", eventType);
        attributeSetter.setAttribute(span, "session.id", SessionManager.sessionId);
        attributeSetter.setAttribute(span, "timestamp", event.get("timestamp"));
        attributeSetter.setAttribute(span, "view.id", view.get("id"));
        attributeSetter.setAttribute(span, "view.name", view.get("name"));
        attributeSetter.setAttribute(span, "times", event.get("times"));
    }
    
    public final void addViewAttributes(TraceSpan span, Map<String, Object> event) {
        // The cast throws if type is present but not a string; processEvent's finally still ends
        // the span in that case.
        String type = (String) event.get("type");
        attributeSetter.setAttribute(span, "view.view_type", "h5");
        attributeSetter.setAttribute(span, "view.url", event.get("url"));
        attributeSetter.setAttribute(span, "view.referrer", event.get("referrer"));
        // Pages are always recorded as non-custom screens of type h5.
        attributeSetter.setAttribute(span, "screen.is_custom", false);

        RumLogger.debug(TAG, "addViewSpecificAttributes: screenType: %s", type);

        // pv adds the loading type, perf adds page timing values and webvitals adds vitals. Any
        // other type keeps only the base view attributes above.
        if ("pv".equals(type)) {
            attributeSetter.setAttribute(span, "view.loading_type", event.get("loading_type"));
        } else if ("perf".equals(type)) {
            attributeSetter.setAttribute(span, "view.dom_complete", event.get("dom_complete"));
            attributeSetter.setAttribute(span, "view.dom_content_loaded", event.get("dom_content_loaded"));
            attributeSetter.setAttribute(span, "view.dom_interactive", event.get("dom_interactive"));
            attributeSetter.setAttribute(span, "view.first_contentful_paint", event.get("first_contentful_paint"));
            attributeSetter.setAttribute(span, "view.first_paint", event.get("first_paint"));
            attributeSetter.setAttribute(span, "view.load_event", event.get("load_event"));
            attributeSetter.setAttribute(span, "view.snapshots", event.get("snapshots"));
        } else if ("webvitals".equals(type)) {
            attributeSetter.setAttribute(span, "view.largest_contentful_paint", event.get("largest_contentful_paint"));
            attributeSetter.setAttribute(span, "view.first_input_delay", event.get("first_input_delay"));
            attributeSetter.setAttribute(span, "view.first_input_time", event.get("first_input_time"));
            attributeSetter.setAttribute(span, "view.cumulative_layout_shift", event.get("cumulative_layout_shift"));
        }
    }
    
    public final void addActionAttributes(TraceSpan span, Map<String, Object> event) {
        attributeSetter.setAttribute(span, "action.type", event.get("type"));
        attributeSetter.setAttribute(span, "action.name", event.get("name"));
        // Actions from web content are always marked non-custom.
        attributeSetter.setAttribute(span, "action.is_custom", false);
        attributeSetter.setAttribute(span, "action.method_info", event.get("method_info"));
        attributeSetter.setAttribute(span, "action.target_name", event.get("target_name"));
        attributeSetter.setAttribute(span, "action.duration", event.get("duration"));
        attributeSetter.setAttribute(span, "action.snapshots", event.get("snapshots"));
    }
    
    public final void addLongTaskAttributes(TraceSpan span, Map<String, Object> event) {
        attributeSetter.setAttribute(span, "longtask.binary_images", event.get("binary_images"));
        attributeSetter.setAttribute(span, "longtask.stack", event.get("stack"));
        attributeSetter.setAttribute(span, "longtask.source", event.get("source"));
        attributeSetter.setAttribute(span, "longtask.type", event.get("type"));
        attributeSetter.setAttribute(span, "longtask.message", event.get("message"));
    }
    
    public final void addExceptionAttributes(TraceSpan span, Map<String, Object> event) {
        // exception.escaped is always false, and the event's message is stored under caused_by.
        attributeSetter.setAttribute(span, "exception.escaped", false);
        attributeSetter.setAttribute(span, "exception.type", event.get("type"));
        attributeSetter.setAttribute(span, "exception.name", event.get("name"));
        attributeSetter.setAttribute(span, "exception.caused_by", event.get("message"));
        attributeSetter.setAttribute(span, "exception.stack", event.get("stack") );
        attributeSetter.setAttribute(span, "exception.file", event.get("file"));
        attributeSetter.setAttribute(span, "exception.line", event.get("line"));
        attributeSetter.setAttribute(span, "exception.column", event.get("column"));
    }
    
    public final void addResourceAttributes(TraceSpan span, Map<String, Object> event) {
        attributeSetter.setAttribute(span, "resource.type", event.get("type"));
        
        // URL attributes are set only when url is a string. The scheme comes from Utils and the
        // host from Android's Uri parser. A parse failure is logged without skipping the
        // attributes that follow.
        Object urlObj = event.get("url");
        if (urlObj != null && urlObj instanceof String) {
            String url = (String) urlObj;
            attributeSetter.setAttribute(span, "resource.url", url);
            attributeSetter.setAttribute(span, "url.scheme", Utils.getUrlScheme(url));
            try {
                Uri parsedUrl = Uri.parse(url);
                attributeSetter.setAttribute(span, "resource.domain", parsedUrl.getHost());
            } catch (Exception e) {
                RumLogger.error(TAG, "parse url error: %s", url);
            }
        }
        
        attributeSetter.setAttribute(span, "resource.name", event.get("name"));
        attributeSetter.setAttribute(span, "resource.method", event.get("method"));
        attributeSetter.setAttribute(span, "resource.message", event.get("message"));
        attributeSetter.setAttribute(span, "resource.status_code", event.get("status_code"));
        attributeSetter.setAttribute(span, "resource.timing_data", event.get("timing_data"));
        attributeSetter.setAttribute(span, "resource.success", event.get("success"));
        attributeSetter.setAttribute(span, "resource.duration", event.get("duration"));
        attributeSetter.setAttribute(span, "resource.size", event.get("size"));
        attributeSetter.setAttribute(span, "resource.first_byte_duration", event.get("first_byte_duration"));
        
        // Trace data is written last, so a failure there leaves the resource attributes already
        // set.
        this.addTraceData(span, event);
    }
    
    /**
     * Adds trace_id and trace headers only when trace_data is a non-empty JSON string with a
     * non-empty headers entry. Android's getString turns a nested headers object into its JSON
     * text, which is parsed again and rewrapped. For example, trace_data {"headers":{"k":"v"}} is
     * stored as resource.trace_data {"headers":{"k":"v"}}. Malformed JSON is logged as an error
     * and any other throwable as a warning; either way the span keeps its other attributes.
     */
    public final void addTraceData(TraceSpan span, Map<String, Object> event) {
        try {
            Object traceDataObj = event.get("trace_data");
            if (!(traceDataObj instanceof String)) {
                return;
            }
            
            String traceDataStr = (String) traceDataObj;
            if (TextUtils.isEmpty(traceDataStr)) {
                return;
            }

            try {
                JSONObject traceJson = new JSONObject(traceDataStr);
                if (traceJson.has("headers")) {
                    Map<String, Object> headerMap = new HashMap<>();
                    String headersJson = traceJson.getString("headers");
                    if (!TextUtils.isEmpty(headersJson)) {
                        JSONObject headerObject = new JSONObject(headersJson);
                        headerMap.put("headers", headerObject);
                        RumLogger.debug(TAG, "handleResourceEvent: traceHeaders: " + traceDataStr);
                        // trace_id is taken from the event itself, not from trace_data, and is
                        // written only on this path.
                        attributeSetter.setAttribute(span, "resource.trace_id", event.get("trace_id"));
                        attributeSetter.setAttribute(span, "resource.trace_data", Utils.mapToJson(headerMap).toString());
                    }
                }
            } catch (JSONException e) {
                RumLogger.error(TAG, "handleResourceEvent error: %s", e.getMessage());
            }
        } catch (Throwable t) {
            RumLogger.warning(TAG, "<handleTraceData> error parsing trace data: %s", t.getMessage());
        }
    }

    /**
     * Strategy for the type-specific part of a span, called after the common attributes.
     */
    public interface AttributeWriter {
        void write(TraceSpan span, Map<String, Object> event);
    }

    /**
     * Inner rather than static, so each writer calls into the EventProcessor that created it.
     * processEvent makes a new writer for every event.
     */
    public class ViewWriter implements AttributeWriter {
        @Override
        public void write(TraceSpan span, Map<String, Object> event) {
            EventProcessor.this.addViewAttributes(span, event);
        }
    }

    public class ActionWriter implements AttributeWriter {
        @Override
        public void write(TraceSpan span, Map<String, Object> event) {
            EventProcessor.this.addActionAttributes(span, event);
        }
    }

    public class LongTaskWriter implements AttributeWriter {
        @Override
        public void write(TraceSpan span, Map<String, Object> event) {
            EventProcessor.this.addLongTaskAttributes(span, event);
        }
    }

    public class ExceptionWriter implements AttributeWriter {
        @Override
        public void write(TraceSpan span, Map<String, Object> event) {
            EventProcessor.this.addExceptionAttributes(span, event);
        }
    }

    public class ResourceWriter implements AttributeWriter {
        @Override
        public void write(TraceSpan span, Map<String, Object> event) {
            EventProcessor.this.addResourceAttributes(span, event);
        }
    }
}
