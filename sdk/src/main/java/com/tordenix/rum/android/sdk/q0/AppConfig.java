/*
 * Holds the app-level monitoring configuration as public mutable fields with matching accessors:
 * an on/off flag, an app id, a global sample rate, a list of per-capture configs, page capture
 * settings and report settings. findCapture picks one entry from the capture list for a given
 * CaptureSpec.
 */
package com.tordenix.rum.android.sdk.q0;

import com.tordenix.rum.android.sdk.spec.CaptureSpec;

import java.util.List;

/**
 * 应用配置接口
 * <p>
 * 定义应用级别的配置结构
 */
public class AppConfig {
    /**
     * 是否启用应用监控
     */
    public boolean enabled;

    /**
     * 应用ID
     */
    public String appId;

    /**
     * 全局采样率
     */
    public double sampleRate;

    /**
     * Capture 配置
     */
    public List<CaptureConfig> captures;

    /**
     * 页面捕获设置
     */
    public CaptureSettings captureSettings;

    /**
     * 上报配置
     */
    public ReportConfig reportConfig;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public List<CaptureConfig> getCaptures() {
        return captures;
    }

    public void setCaptures(List<CaptureConfig> captures) {
        this.captures = captures;
    }

    public CaptureSettings getCaptureSettings() {
        return captureSettings;
    }

    public void setCaptureSettings(CaptureSettings captureSettings) {
        this.captureSettings = captureSettings;
    }

    public ReportConfig getReportConfig() {
        return reportConfig;
    }

    public void setReportConfig(ReportConfig reportConfig) {
        this.reportConfig = reportConfig;
    }


    /**
     * Walks captures in list order and returns the first entry whose name equals
     * spec.captureType() or spec.captureName(), ignoring case; type is tested before name within
     * each entry, but an earlier name match still beats a later type match. With entries network
     * then http and a spec of type http and name network, the first entry (network) wins. A null
     * list, no match, or only null-named entries gives null.
     */
    public CaptureConfig findCapture(CaptureSpec spec) {
        if (captures == null) {
            return null;
        }
        for (CaptureConfig c : captures) {
            if (c.getName() == null) {
                continue;
            }
            if (c.getName().equalsIgnoreCase(spec.captureType())) {
                return c;
            }

            if (c.getName().equalsIgnoreCase(spec.captureName())) {
                return c;
            }
        }
        return null;
    }

}
