/*
 * Groups seven independent on/off switches, one per monitored feature kind, carried in
 * ModuleConfig.flags. Each is a plain public field, so reading it directly or through its getter
 * gives the same value.
 */
package com.tordenix.rum.android.sdk.q0;

/**
 * 功能标志接口
 */
public class FeatureFlags {
    /**
     * Java booleans default to false, so on a new instance every feature stays off until set.
     */
    public boolean jsErrorEnabled;
    public boolean consoleErrorEnabled;
    public boolean performanceEnabled;
    public boolean resourceEnabled;
    public boolean networkEnabled;
    public boolean userActionEnabled;
    public boolean webVitalsEnabled;

    public boolean getJsErrorEnabled() {
        return jsErrorEnabled;
    }

    public void setJsErrorEnabled(boolean jsErrorEnabled) {
        this.jsErrorEnabled = jsErrorEnabled;
    }

    public boolean getConsoleErrorEnabled() {
        return consoleErrorEnabled;
    }

    public void setConsoleErrorEnabled(boolean consoleErrorEnabled) {
        this.consoleErrorEnabled = consoleErrorEnabled;
    }

    public boolean getPerformanceEnabled() {
        return performanceEnabled;
    }

    public void setPerformanceEnabled(boolean performanceEnabled) {
        this.performanceEnabled = performanceEnabled;
    }

    public boolean getResourceEnabled() {
        return resourceEnabled;
    }

    public void setResourceEnabled(boolean resourceEnabled) {
        this.resourceEnabled = resourceEnabled;
    }

    public boolean getNetworkEnabled() {
        return networkEnabled;
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    public boolean getUserActionEnabled() {
        return userActionEnabled;
    }

    public void setUserActionEnabled(boolean userActionEnabled) {
        this.userActionEnabled = userActionEnabled;
    }

    public boolean getWebVitalsEnabled() {
        return webVitalsEnabled;
    }

    public void setWebVitalsEnabled(boolean webVitalsEnabled) {
        this.webVitalsEnabled = webVitalsEnabled;
    }

}
