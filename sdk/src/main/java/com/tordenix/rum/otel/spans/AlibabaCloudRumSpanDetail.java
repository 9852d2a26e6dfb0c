/*
 * Plain holder for one span's ids, name, numeric kind and start and end times, which are kept as
 * strings.
 */
package com.tordenix.rum.otel.spans;

public class AlibabaCloudRumSpanDetail {
    public String traceId;

    public String spanId;

    public String name;

    public Integer kind;

    public String startTimeUnixNano;

    public String endTimeUnixNano;
}
