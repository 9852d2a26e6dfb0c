/*
 * Gives each capture kind a lowercase string name and maps such strings back to constants.
 */
package com.tordenix.rum.core.capture;

public enum CaptureType {

    /**
     * 没响应
     */
    ANR("anr"),

    /**
     * native Crash
     */
    NATIVECRASH("nativecrash"),
    /**
     * 卡顿
     */
    LAGSTUCK("lagstuck"),
    /**
     * 卡顿
     */
    LAGFPS("lagfps"),

    /**
     * 自定义行为
     */
    STATECHANGE("statechange"),
    CUSTOMMETRIC("custommetric"),
    CUSTOMEVENT("customevent"),

    BATTERY("battery"),
    /**
     * H5
     */
    H5("h5"),
    /**
     * 网络
     */
    NETWORK("network"),
    /**
     * 崩溃
     */
    CRASH("crash"),
    /**
     * 路由变化
     */
    ROUTECHANGE("routechange"),
    VIEW("view"),
    COOLLAUNCH("coollaunch"),
    ACTION("action"),
    HOTLAUNCH("hotlaunch"),
    CUSTOMLOG("customlog"),
    /**
     * 其它
     */
    OTHER("other");

    private String name;

    private CaptureType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares the argument case-sensitively against each name in declaration order. An input of
     * "ANR", or any unknown string, yields null rather than OTHER, so callers must handle null.
     * SDKConfig.getCaptureConfig, by contrast, ignores case.
     */
    public static CaptureType fromName(String name) {
        for (CaptureType captureType : values()) {
            if (captureType.getName().equals(name)) {
                return captureType;
            }
        }
        return null;
    }
}
