/*
 * Collects an endpoint, constant headers and an optional response listener, and build passes all
 * three to the CustomOtlpHttpSpanExporter constructor. Each setter returns the builder so calls
 * can be chained.
 */
package com.tordenix.rum.otel.spans;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CustomOtlpHttpSpanExporterBuilder {
    private String endpoint;

    private final Map<String, String> constantHeaders = new HashMap<>();

    private CustomOtlpHttpSpanExporter.OnHandleResponseListener responseListener;

    public CustomOtlpHttpSpanExporterBuilder setEndpoint(String endpoint) {
        // A null endpoint is rejected here, but if setEndpoint is never called, build passes a
        // null endpoint.
        Objects.requireNonNull(endpoint, "endpoint");
        this.endpoint = endpoint;
        return this;
    }

    public CustomOtlpHttpSpanExporterBuilder addHeader(String key, String value) {
        // Adding a key that is already present replaces its earlier value.
        constantHeaders.put(key, value);
        return this;
    }

    public CustomOtlpHttpSpanExporterBuilder setResponseHandler(CustomOtlpHttpSpanExporter.OnHandleResponseListener listener) {
        responseListener = listener;
        return this;
    }

    public CustomOtlpHttpSpanExporter build() {
        // The builder's own header map is passed in, not a copy, so later addHeader calls change
        // that map.
        return new CustomOtlpHttpSpanExporter(endpoint, constantHeaders, responseListener);
    }
}
