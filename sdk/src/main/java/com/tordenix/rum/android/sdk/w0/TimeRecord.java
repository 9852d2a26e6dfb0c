/*
 * Immutable value pairing a timestamp with a minimum and a maximum reading; the constructor takes
 * them in that order: timestamp, min, max.
 */
package com.tordenix.rum.android.sdk.w0;

public class TimeRecord {
    public final long timestamp;
    public final double min;
    public final double max;

    public TimeRecord(long timestamp,  double min, double max) {
        this.timestamp = timestamp;
        this.min = min;
        this.max = max;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
}
