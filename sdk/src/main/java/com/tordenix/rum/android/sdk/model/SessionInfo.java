/*
 * Carries identifying details of a device and session as public fields that can also be reached
 * through plain getters and setters; nothing is validated or converted on the way in or out.
 */
package com.tordenix.rum.android.sdk.model;

public class SessionInfo {

    public  String deviceId;

    public  String brand;

    public  String model;

    public  String name;

    /**
     * A Boolean object, so it has three states: true, false, and null when never set.
     */
    public Boolean enabled;

    public String arch;

    /**
     * A single String, kept apart from the Integer width and height held in DeviceMetrics.
     */
    public String screenResolution;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }
}
