/*
 * Immutable value pairing a timestamp with a maximum and a minimum; unlike TimeRecord, the
 * constructor takes max before min, so argument order matters.
 */
package com.tordenix.rum.android.sdk.w0;

public class TimeSample {

    public final long timestamp;
    public final double max;
    public final double min;


    public TimeSample(long timestamp,  double max, double min) {
        this.timestamp = timestamp;
        this.max = max;
        this.min = min;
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
