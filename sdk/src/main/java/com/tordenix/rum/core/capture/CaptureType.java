/*
 * Lists the capture categories, each tied to a lowercase string name; fromName maps such a string
 * back to its constant.
 */
package com.tordenix.rum.core.capture;

/**
 * 采集的类型
 */
public enum CaptureType {


    /**
     * ANR 捕获
     */
    ANR("anr"),
    /**
     * Native CRASH 捕获
     */
    NATIVECRASH("nativecrash"),
    /**
     * 卡顿捕获
     */
    LAGSTUCK("lagstuck"),
    /**
     * 卡顿METRIC
     */
    LAGFPS("lagfps"),
    /**
     * 状态更新
     */
    STATECHANGE("statechange"),

    /**
     * 自定义指标
     */
    CUSTOMMETRIC("custommetric"),


    /**
     * 自定义事件
     */
    CUSTOMEVENT("customevent"),

    /**
     * 电池捕获
     */
    BATTERY("battery"),

    /**
     * h5捕获
     */
    H5("h5"),

    /**
     * 网络捕获
     */
    NETWORK("network"),
    /**
     * CRASH 捕获
     */
    CRASH("crash"),
    /**
     * 页面路由
     */
    ROUTECHANGE("routechange"),
    /**
     * 页面
     */
    VIEW("view"),

    /**
     * 冷启动
     */
    COOLLAUNCH("coollaunch"),

    /**
     * click action
     */
    ACTION("action"),

    /**
     * hot launch
     */
    HOTLAUNCH("hotlaunch"),


    CUSTOMLOG("customlog"),

    OTHER("other");

    /**
     * Lowercase key that fromName compares against; it is set only by the constructor.
     */
    private String name;

    CaptureType(String name) {
        this.name = name;
    }

    /**
     * Linear, case-sensitive search over all constants: "anr" returns ANR, while "ANR", an unknown
     * name or null returns null. Callers must check the result.
     */
    public static CaptureType fromName(String name) {
        for (CaptureType enumItem : CaptureType.values()) {
            if (enumItem.getName().equals(name)) {
                return enumItem;
            }
        }
        return null;
    }
    public String getName(){
        return this.name;
    }

}
