/*
 * Keeps every exported span in one static list that all instances share, so spans can be read back
 * later through getCachedSpanDataList. Nothing is ever removed from the list, and flush and
 * shutdown do no work.
 */
package com.tordenix.rum.otel.exporter;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlibabaCloudTestingSpanExporter implements SpanExporter {
    /**
     * Copy-on-write lets readers iterate while an export on another thread appends to the list.
     */
    private static final List<SpanData> cachedSpanDataList = new CopyOnWriteArrayList<>();

    public static AlibabaCloudTestingSpanExporter create() {
        return new AlibabaCloudTestingSpanExporter();
    }

    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        cachedSpanDataList.addAll(spans);

        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode flush() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }

    /**
     * The live shared list itself is returned, so callers see spans added by later exports.
     */
    public static List<SpanData> getCachedSpanDataList() {
        return cachedSpanDataList;
    }
}
