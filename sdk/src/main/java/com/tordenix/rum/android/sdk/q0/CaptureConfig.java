/*
 * Describes one capture: the name findCapture matches on, an enabled switch, a sample rate, an
 * item limit and the TrackingRule list it applies.
 */
package com.tordenix.rum.android.sdk.q0;

import java.util.List;

/**
 * Capture 配置接口
 */
public class CaptureConfig {
    /**
     * 采样比例
     */
    public double sampleRate;

    /**
     * 最大项目数
     */
    public int maxItems;

    /**
     * Compared case-insensitively with a spec's capture type or name; a null name makes
     * findCapture skip this entry.
     */
    public String name;
    public boolean enabled;

    public List<TrackingRule> items;

    public double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<TrackingRule> getItems() {
        return items;
    }

    public void setItems(List<TrackingRule> items) {
        this.items = items;
    }

}
