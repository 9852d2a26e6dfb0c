/*
 * Holds one span's name, its attributes, and W3C-format trace and span ids generated at
 * construction. Global attributes are copied, so later puts don't alter the caller's map. Every
 * method locks the instance. flush copies the name and the current ids into the attribute map, so
 * ids set later appear there only after flush runs again.
 */
package com.tordenix.rum.android.sdk.trace;

import com.tordenix.rum.capture.resource.customTrace.TraceIdGenerator;
import com.tordenix.rum.capture.resource.customTrace.TraceProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * 一条事件 (span): 创建时的全局属性、事件自身的属性以及 trace/span id; flush 时写入上报所需的名称与 id
 */
public class TraceSpan {

    private final String name;
    private final Map<String, Object> attributes;
    private String traceId;
    private String spanId;

    public TraceSpan(Map<String, Object> globalAttributes, String name) {
        this.name = name;
        // A null global map yields an empty attribute set.
        this.attributes = globalAttributes == null ? new HashMap<>() : new HashMap<>(globalAttributes);
        this.traceId = TraceIdGenerator.generateTraceId(TraceProtocol.W3C);
        this.spanId = TraceIdGenerator.generateSpanId(TraceProtocol.W3C);
    }

    public synchronized void put(String key, Object value) {
        attributes.put(key, value);
    }

    public synchronized Map<String, Object> getAttributes() {
        // Returns the live map rather than a copy, so later put and flush calls show through it.
        return attributes;
    }

    public synchronized String getTraceId() {
        return traceId;
    }

    public synchronized void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public synchronized String getSpanId() {
        return spanId;
    }

    public synchronized void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    /**
     * 结束: 写入名称与 id
     */
    public synchronized void flush() {
        // Flushing overwrites any existing attributes named name, trace_id or span_id.
        attributes.put("name", name);
        attributes.put("trace_id", traceId);
        attributes.put("span_id", spanId);
    }

    @Override
    public synchronized String toString() {
        return "TraceSpan{name=" + name + ", attributes=" + attributes + "}";
    }
}
