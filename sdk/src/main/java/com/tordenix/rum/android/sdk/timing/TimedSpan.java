/*
 * Immutable span record holding a long timestamp and double start and end values; the constructor
 * stores all three once, as given, with no validation.
 */
package com.tordenix.rum.android.sdk.timing;

public class TimedSpan {
    public final long timestamp;
    public final double start;
    public final double end;

    public TimedSpan(long timestamp, double start, double end) {
        this.timestamp = timestamp;
        this.start = start;
        this.end = end;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }
}
