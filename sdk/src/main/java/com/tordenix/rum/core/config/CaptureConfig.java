/*
 * Holds one module's capture settings as fastjson reads them from JSON. Each field is bound to a
 * short key through @JSONField, so the payload must use those keys and not the Java field names.
 * SDKConfig keeps a list of these objects and hands one to each capture service, matched by the
 * name field.
 */
package com.tordenix.rum.core.config;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 每个功能采集的配置
 *
 * @ClassName: CAPTURECONFIG
 */
public class CaptureConfig {

    @JSONField(name = "c")
    private int samplingRate; // 采样率

    @JSONField(name = "tv")
    private int threshold; // 耗时阀值

    @JSONField(name = "dft")
    private int dropFrameTime; // 丢帧阀值

    @JSONField(name="n")
    private String name; // 模块名称

    @JSONField(name = "cs")
    private NetworkStrategyConfig networkStrategyConfig; // 网络请求策略

    public CaptureConfig() {
    }

    /**
     * A module counts as enabled only when its sampling rate is positive. A rate of 0, which is
     * also what an absent "c" key leaves, disables it, and so does any negative value.
     */
    public boolean isEnabled() {
        return samplingRate > 0;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getDropFrameTime() {
        return dropFrameTime;
    }

    public void setDropFrameTime(int dropFrameTime) {
        this.dropFrameTime = dropFrameTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NetworkStrategyConfig getNetworkStrategyConfig() {
        return networkStrategyConfig;
    }

    public void setNetworkStrategyConfig(NetworkStrategyConfig networkStrategyConfig) {
        this.networkStrategyConfig = networkStrategyConfig;
    }
}
