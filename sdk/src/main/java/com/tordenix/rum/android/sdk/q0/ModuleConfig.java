/*
 * Pairs a mode string with a FeatureFlags holder; flags stays null until set.
 */
package com.tordenix.rum.android.sdk.q0;

/**
 * 模块配置接口
 */
public class ModuleConfig {
    public String spaMode;
    public FeatureFlags flags;

    public String getSpaMode() {
        return spaMode;
    }

    public void setSpaMode(String spaMode) {
        this.spaMode = spaMode;
    }

    public FeatureFlags getFlags() {
        return flags;
    }

    public void setFlags(FeatureFlags flags) {
        this.flags = flags;
    }
}
