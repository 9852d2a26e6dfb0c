/*
 * Renders each exported span as a multi-line text block and writes it with one Logger.verbose call
 * per span. Each block holds the span name, trace and span ids, kind, parent id, start time,
 * duration, resource attributes, span attributes and events with their own attributes, and every
 * line ends in CRLF. Nothing is buffered, so flush and shutdown have no work and report success.
 */
package com.tordenix.rum.otel.exporter;

import com.tordenix.rum.logger.Logger;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;
import java.util.List;

public class AlibabaCloudStdoutSpanExporter implements SpanExporter {

    private static final String TAG = "AlibabaCloudStdoutSpanExporter";

    private static final String LOGGER_LN = "\r\n";

    public static AlibabaCloudStdoutSpanExporter create() {
        return new AlibabaCloudStdoutSpanExporter();
    }

    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        for (SpanData span : spans) {
            StringBuilder builder = new StringBuilder();
            // Appending an empty string and then a line break makes the text start with a blank
            // line, so the separator sits on its own line under the log prefix.
            builder.append("").append(LOGGER_LN);
            builder.append("__________________").append(LOGGER_LN);
            builder.append("Span ").append(span.getName()).append(LOGGER_LN);
            builder.append("TraceId: ").append(span.getTraceId()).append(LOGGER_LN);
            builder.append("SpanId: ").append(span.getSpanId()).append(LOGGER_LN);
            builder.append("Span Kind: ").append(span.getKind().name()).append(LOGGER_LN);
            builder.append("ParentSpanId: ").append(span.getParentSpanId()).append(LOGGER_LN);
            builder.append("Start: ").append(span.getStartEpochNanos()).append(LOGGER_LN);
            // End minus start is in nanoseconds, and dividing by 1000 gives whole microseconds;
            // for example, a start of 1_000_000 and an end of 3_500_000 print 2500, and any
            // remainder is dropped.
            builder.append("Duration: ").append((span.getEndEpochNanos() - span.getStartEpochNanos()) / 1000).append(LOGGER_LN);
            Attributes attributes = span.getResource().getAttributes();
            builder.append("Resource: {").append(LOGGER_LN);
            // Each attribute prints as "key: value" on its own indented line, using the attribute
            // key's name and the value's string form.
            if (attributes != null) {
                attributes.forEach((key, value) -> {
                    builder.append("    ").append(key.getKey()).append(": ").append(value).append(LOGGER_LN);
                });
            }

            builder.append("}").append(LOGGER_LN);

            // The same local is reused for the span's own attributes after the resource block has
            // been written.
            attributes = span.getAttributes();
            builder.append("Attributes: {").append(LOGGER_LN);
            if (attributes != null) {
                attributes.forEach((key, value) -> {
                    builder.append("    ").append(key.getKey()).append(": ").append(value).append(LOGGER_LN);
                });
            }
            builder.append("}").append(LOGGER_LN);

            List<EventData> events = span.getEvents();
            builder.append("Events: {").append(LOGGER_LN);
            // An empty event list still prints the "Events: {" and "}" lines, with nothing between
            // them.
            for (EventData data : events) {
                builder.append("    ").append(data.getName()).append(LOGGER_LN);
                builder.append("    Time: ").append(data.getEpochNanos()).append(LOGGER_LN);
                attributes = data.getAttributes();
                builder.append("    Attributes: {").append(LOGGER_LN);
                if (attributes != null) {
                    attributes.forEach((key, value) -> {
                        builder.append("                    ").append(key.getKey()).append(": ").append(value).append(LOGGER_LN);
                    });
                }
                builder.append("    }").append(LOGGER_LN);
            }
            builder.append("}").append(LOGGER_LN);

            builder.append("------------------").append(LOGGER_LN);

            // Each span gets its own log call, so one export call produces as many entries as
            // there are spans.
            Logger.verbose(TAG, builder.toString());
        }
        // Success is reported for every batch, including an empty one, because logging is the only
        // work done.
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
}
