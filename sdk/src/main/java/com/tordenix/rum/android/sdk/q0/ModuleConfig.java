package com.tordenix.rum.android.sdk.q0;

/**
 * 模块配置接口
 */
public class ModuleConfig {
    public String name;
    public FeatureFlags flags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FeatureFlags getFlags() {
        return flags;
    }

    public void setFlags(FeatureFlags flags) {
        this.flags = flags;
    }
}
