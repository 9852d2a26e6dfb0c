/*
 * Immutable set of ids, a sampled flag and a protocol for one trace, which TraceHeaderWriter reads
 * through the getters. The full constructor first checks traceId and spanId with
 * TraceIdGenerator's rules for the given protocol and throws IllegalArgumentException before any
 * field is assigned. It then stores the ids lowercased.
 */
package com.tordenix.rum.capture.resource.customTrace;

public class TraceContext {
    private String traceId;
    private String spanId;
    private String parentSpanId;
    private int sampled;
    private TraceProtocol protocol;

    public TraceContext(String traceId, String spanId, TraceProtocol protocol) {
        // Shorthand for a root span: no parent id and sampled set to 1.
        this(traceId, spanId, null, 1, protocol);
    }

    public TraceContext(String traceId, String spanId, String parentSpanId, int sampled, TraceProtocol protocol) 
        throws IllegalArgumentException {
        
        if (!TraceIdGenerator.isValidTraceId(traceId, protocol)) {
            throw new IllegalArgumentException("Invalid traceId format for protocol: " + protocol);
        }
        
        if (!TraceIdGenerator.isValidSpanId(spanId, protocol)) {
            throw new IllegalArgumentException("Invalid spanId format for protocol: " + protocol);
        }
        
        this.traceId = normalizeId(traceId, protocol);
        this.spanId = normalizeId(spanId, protocol);
        // The parent id is not validated; it is only lowercased when present.
        this.parentSpanId = (parentSpanId != null) ? normalizeId(parentSpanId, protocol) : null;
        this.sampled = sampled;
        this.protocol = protocol;
    }

    /**
     * Both branches return the lowercase form, so an id accepted in uppercase hex, such as
     * "ABC...", is always stored as "abc...".
     */
    private String normalizeId(String id, TraceProtocol protocol) {
        if (protocol == TraceProtocol.SKYWALKING) {
            return id.toLowerCase();
        }
        return id.toLowerCase();
    }

    public String getTraceId() { return traceId; }
    public String getSpanId() { return spanId; }
    public String getParentSpanId() { return parentSpanId; }
    public int getSampled() { return sampled; }
    public TraceProtocol getProtocol() { return protocol; }
}
