/*
 * Page capture settings: one enabled switch plus a list of TrackingRule entries.
 */
package com.tordenix.rum.android.sdk.q0;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用内捕获设置接口
 */
public class CaptureSettings {
    /**
     * 是否启用捕获功能
     */
    public boolean enabled;

    /**
     * 捕获规则列表
     */
    public List<TrackingRule> captures;

    /**
     * A new instance starts with an empty, non-null list; setCaptures can still replace it with
     * null.
     */
    public CaptureSettings() {
        this.captures = new ArrayList<>();
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<TrackingRule> getCaptures() {
        return captures;
    }

    public void setCaptures(List<TrackingRule> captures) {
        this.captures = captures;
    }
}
