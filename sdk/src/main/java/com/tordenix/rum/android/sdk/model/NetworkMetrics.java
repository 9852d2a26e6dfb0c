/*
 * Holds sixteen values (seven Integer, two Long, one Float and six String) as public fields, each
 * with a getter and setter that only read or assign it. Nothing checks ranges or units, and no
 * field depends on another, so setters can run in any order and fields can also be written
 * directly.
 */
package com.tordenix.rum.android.sdk.model;

public class NetworkMetrics {
    /**
     * All numeric fields are boxed and start as null, so a getter returns null until its setter
     * runs, and unboxing that null into a primitive throws NullPointerException.
     */
    public Integer timeout;
    public Integer retryCount;
    public Integer port;
    public Integer maxAge;
    /**
     * The only floating-point field; like the others it may be null, not 0.0, when never set.
     */
    public Float battery;
    public Integer signalStrength;
    public String host;
    public String buildId;
    public String description;
    public String type;
    public String version;
    public Integer apiLevel;
    public Integer uptime;
    /**
     * memoryLimit and diskLimit are Long rather than Integer, so they can hold values above
     * Integer.MAX_VALUE (2147483647), which the Integer fields cannot.
     */
    public Long memoryLimit;
    public Long diskLimit;
    public String language;

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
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

    /**
     * Takes an Integer, so a caller holding a long value must narrow it first, and anything over
     * 2147483647 would wrap.
     */
    public void setUptime(Integer uptime) {
        this.uptime = uptime;
    }

    public Long getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(Long memoryLimit) {
        this.memoryLimit = memoryLimit;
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
