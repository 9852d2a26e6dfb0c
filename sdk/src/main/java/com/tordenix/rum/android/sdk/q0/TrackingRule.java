/*
 * One tracking rule, listed in CaptureConfig.items and CaptureSettings.captures: an enabled
 * switch, a baggage switch, a sampling rate, a URL pattern with its match type, and a protocol
 * list.
 */
package com.tordenix.rum.android.sdk.q0;

import java.util.List;

public class TrackingRule {
    public boolean enabled;
    public boolean baggage;
    /**
     * Stored as given; nothing here checks its range.
     */
    public double samplingRate;
    public String urlPattern;
    public String matchType;
    /**
     * Unlike CaptureSettings, no default list is created, so it is null until set.
     */
    public List<String> protocols;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getBaggage() {
        return baggage;
    }

    public void setBaggage(boolean baggage) {
        this.baggage = baggage;
    }

    public double getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(double samplingRate) {
        this.samplingRate = samplingRate;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<String> protocols) {
        this.protocols = protocols;
    }
}
