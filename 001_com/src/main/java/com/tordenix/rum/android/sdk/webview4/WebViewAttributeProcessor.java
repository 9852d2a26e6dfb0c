package com.tordenix.rum.android.sdk.webview4;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OTelExporter;
import com.tordenix.rum.android.sdk.processor.AttributeProcessor;
import com.tordenix.rum.android.sdk.trace.Span;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * WebView-specific attribute processor
 * Sets span attributes according to the value type
 */
public class WebViewAttributeProcessor implements AttributeProcessor {
    
    public static final String TAG = "WebView [AttributeProcessor]";

    @Override
    public void setAttribute(Span span, String key, Object value) {
        try {
            if (!OTelExporter.isValidAttribute(span, key, value)) {
                return;
            }

            if (value instanceof Integer) {
                span.setAttribute(key, (Integer) value);
            } else if (value instanceof Long) {
                span.setAttribute(key, (Long) value);
            } else if (value instanceof Double) {
                span.setAttribute(key, (Double) value);
            } else if (value instanceof Boolean) {
                span.setAttribute(key, (boolean) value);
            } else if (value instanceof String) {
                span.setAttribute(key, (String) value);
            } else if (value instanceof JSONObject) {
                span.setAttribute(key, value.toString());
            } else if (value instanceof BigDecimal) {
                span.setAttribute(key, ((BigDecimal) value).toPlainString());
            } else if (value != null) {
                RumLogger.warning(TAG, "<setAttribute> unsupported attribute type: %s, value: %s",
                        value.getClass().getSimpleName(), value);
            }
        } catch (Throwable e) {
            RumLogger.warning(TAG, "<setAttribute> error setting attribute %s: %s", key, e.getMessage());
        }
    }
}
