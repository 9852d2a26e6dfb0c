/*
 * Copies one WebView-supplied value onto a span, but only after OtelTracer.canSetAttribute
 * approves the key and value. It chooses the span.put overload by the value's runtime type. Any
 * exception is logged rather than thrown, so one bad attribute does not stop the caller.
 */
package com.tordenix.rum.android.sdk.webview4;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.processor.AttributeProcessor;
import com.tordenix.rum.android.sdk.trace.TraceSpan;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * WebView-specific attribute processor
 * Sets span attributes according to the value type
 */
public class WebViewAttributeProcessor implements AttributeProcessor {
    
    public static final String TAG = "WebView [AttributeProcessor]";

    @Override
    public void setAttribute(TraceSpan span, String key, Object value) {
        try {
            if (!OtelTracer.canSetAttribute(span, key, value)) {
                return;
            }

            // Types are checked in order. Integer, Long, Double, Boolean and String are stored as
            // they are, and a JSONObject as its JSON text.
            if (value instanceof Integer) {
                span.put(key, (Integer) value);
            } else if (value instanceof Long) {
                span.put(key, (Long) value);
            } else if (value instanceof Double) {
                span.put(key, (Double) value);
            } else if (value instanceof Boolean) {
                span.put(key, (boolean) value);
            } else if (value instanceof String) {
                span.put(key, (String) value);
            } else if (value instanceof JSONObject) {
                span.put(key, value.toString());
            } else if (value instanceof BigDecimal) {
                // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is stored as
                // '1000'.
                span.put(key, ((BigDecimal) value).toPlainString());
            } else if (value != null) {
                RumLogger.warning(TAG, "<setAttribute> unsupported attribute type: %s, value: %s",
                        value.getClass().getSimpleName(), value);
            }
        } catch (Throwable e) {
            RumLogger.warning(TAG, "<setAttribute> error setting attribute %s: %s", key, e.getMessage());
        }
    }
}
