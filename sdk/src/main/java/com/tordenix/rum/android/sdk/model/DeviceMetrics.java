/*
 * Holds a set of device and platform readings as fields that can be read and written either
 * directly, since every field is public, or through the matching getter and setter. Neither route
 * validates or converts anything, so a value set one way reads back unchanged the other way. Every
 * field is a boxed type or a String, so a reading that was never set stays null rather than
 * defaulting to zero or false.
 */
package com.tordenix.rum.android.sdk.model;

public class DeviceMetrics {

    public Integer screenWidth;

    public Integer screenHeight;

    /**
     * Integer reading kept apart from the Float battery field below; setting one leaves the other
     * untouched.
     */
    public Integer batteryLevel;

    public Integer networkType;

    /**
     * Float rather than Integer, so it can hold a fractional value; it is independent of
     * batteryLevel, and neither is derived from the other here.
     */
    public Float battery;

    public Integer signalStrength;

    public String osVersion;

    public String buildId;

    public String description;

    public String type;

    public String version;

    public Integer apiLevel;

    /**
     * Integer, so this holds at most Integer.MAX_VALUE (about 2.1 billion); a larger count has to
     * be narrowed before it is set.
     */
    public Integer uptime;

    /**
     * Long, unlike the Integer counters above, so byte-sized values beyond Integer.MAX_VALUE fit;
     * diskLimit below is a Long for the same reason.
     */
    public Long totalMemory;

    public Long diskLimit;

    public String language;

    public Integer getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
    }

    public Integer getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(Integer screenHeight) {
        this.screenHeight = screenHeight;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getNetworkType() {
        return networkType;
    }

    public void setNetworkType(Integer networkType) {
        this.networkType = networkType;
    }

    public Float getBattery() {
        return battery;
    }

    public void setBattery(Float battery) {
        this.battery = battery;
    }

    public Integer getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getApiLevel() {
        return apiLevel;
    }

    public void setApiLevel(Integer apiLevel) {
        this.apiLevel = apiLevel;
    }

    public Integer getUptime() {
        return uptime;
    }

    public void setUptime(Integer uptime) {
        this.uptime = uptime;
    }

    public Long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(Long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public Long getDiskLimit() {
        return diskLimit;
    }

    public void setDiskLimit(Long diskLimit) {
        this.diskLimit = diskLimit;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
