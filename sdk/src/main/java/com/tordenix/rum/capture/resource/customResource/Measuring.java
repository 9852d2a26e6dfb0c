/*
 * Holds the timing breakdown and byte size of one network resource as plain mutable long fields.
 * The fields are filled either all at once through the eight-argument constructor or one by one
 * through setters after the no-argument constructor. The units come from toString, which appends
 * "ms" to every duration and "B" to size, so stored values are expected to be milliseconds and
 * bytes. No value is checked, and negatives are kept as given.
 */
package com.tordenix.rum.capture.resource.customResource;

public class Measuring {

    private long duration;
    private long size;

    private long connectDuration;
    private long sslDuration;
    private long dnsDuration;
    private long redirectDuration;

    private long firstByteDuration;
    private long downloadDuration;

    /**
     * Starts every figure at zero, so zero is what any phase that is never set reports.
     */
    public Measuring(){
        this.duration = 0;
        this.size = 0;

        this.connectDuration = 0;
        this.sslDuration = 0;
        this.dnsDuration = 0;
        this.redirectDuration = 0;

        this.firstByteDuration = 0;
        this.downloadDuration = 0;
    }

    /**
     * All eight parameters are long, so swapping two of them still compiles. The required order is
     * duration, size, connect, ssl, dns, redirect, first byte, download.
     */
    public Measuring(long duration, long size, long connectDuration, long sslDuration, long dnsDuration, long redirectDuration, long firstByteDuration, long downloadDuration) {
        this.duration = duration;
        this.size = size;

        this.connectDuration = connectDuration;
        this.sslDuration = sslDuration;
        this.dnsDuration = dnsDuration;
        this.redirectDuration = redirectDuration;

        this.firstByteDuration = firstByteDuration;
        this.downloadDuration = downloadDuration;
    }

    @Override
    public String toString() {
        // Each label after the first begins with the unit of the value before it. For example,
        // duration 120 and size 2048 render as "Measuring{duration=120ms, size=2048B,
        // connectDuration=...".
        return "Measuring{" +
                "duration=" + duration +
                "ms, size=" + size +
                "B, connectDuration=" + connectDuration +
                "ms, sslDuration=" + sslDuration +
                "ms, dnsDuration=" + dnsDuration +
                "ms, redirectDuration=" + redirectDuration +
                "ms, firstByteDuration=" + firstByteDuration +
                "ms, downloadDuration=" + downloadDuration +
                "ms" + '}';
    }

    public long getDownloadDuration() {
        return downloadDuration;
    }

    public void setDownloadDuration(long downloadDuration) {
        this.downloadDuration = downloadDuration;
    }

    public long getFirstByteDuration() {
        return firstByteDuration;
    }

    public void setFirstByteDuration(long firstByteDuration) {
        this.firstByteDuration = firstByteDuration;
    }

    public long getRedirectDuration() {
        return redirectDuration;
    }

    public void setRedirectDuration(long redirectDuration) {
        this.redirectDuration = redirectDuration;
    }

    public long getDnsDuration() {
        return dnsDuration;
    }

    public void setDnsDuration(long dnsDuration) {
        this.dnsDuration = dnsDuration;
    }

    public long getSslDuration() {
        return sslDuration;
    }

    public void setSslDuration(long sslDuration) {
        this.sslDuration = sslDuration;
    }

    public long getConnectDuration() {
        return connectDuration;
    }

    public void setConnectDuration(long connectDuration) {
        this.connectDuration = connectDuration;
    }

    public long getSize() {
        return size;
    }

    /**
     * Size is read as bytes, going by the "B" suffix in toString.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
