/*
 * Declares one callback method that receives an ArrayList of span data.
 */
package com.tordenix.rum.otel.spans;

import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.ArrayList;

public interface BatchSpanProcessorCallback {
    void willExportCallback(ArrayList<SpanData> spans);
}
