/*
 * Models the configuration the server returns, which fastjson deserializes from short JSON keys.
 * It holds the response code, session and timing values, upload and ping addresses, header
 * collection settings, per-module CaptureConfig entries and network trace rules. A capture service
 * finds its own settings through getCaptureConfig, which matches on the service's type or name.
 * Whether the SDK is enabled is read from isEnable, which looks only at the response code.
 */
package com.tordenix.rum.core.config;

import com.alibaba.fastjson.annotation.JSONField;
import com.tordenix.rum.core.capture.ICaptureService;

import java.util.List;

public class SDKConfig {

    /**
     * isEnable compares this against ResponseCode.NO_MODEL_ENABLE. It is 0 when the "rc" key is
     * absent, and isEnable treats 0 as enabled.
     */
    @JSONField(name = "rc")
    private int responseCode; // Configuration server response code

    @JSONField(name = "s")
    private String sessionId;

    @JSONField(name = "st")
    private long serverTime;

    @JSONField(name = "rct")
    private int recoveryCycleTimeS; // Update period

    @JSONField(name = "sat")
    private int clientSaveTime; // Time of cache data on disk

    @JSONField(name = "ua")
    private String uploadAddress; // Upload address

    @JSONField(name = "di")

    private String deviceIp; // The user's IP

    @JSONField(name = "gdia")
    private String deviceIpAddress; // Location of IP

    @JSONField(name = "gpa")
    private String pingAddress; // PingUrl

    @JSONField(name = "spt")
    private int startProbabilityTime;

    @JSONField(name = "usc")
    private int uploadScenario; // 0 domestic use, 1 the United States

    @JSONField(name = "hcs")
    private int headerCollectionStrategy; //Whether to allow request head collection, 0 for not , 1 for yes

    @JSONField(name = "trt")
    private int traceThreshold;

    /**
     * 每个模块采集配置
     */
    @JSONField(name = "mc")
    private List<CaptureConfig> captureConfigList;

    /**
     * 网络链路追踪规则
     */
    @JSONField(name = "irhtc")
    private NetworkTraceConfig networkTraceConfig;

    /**
     * 请求头key
     */
    @JSONField(name = "reqhtk")
    private String[] requestHeaderKeys;


    /**
     * 响应头key
     */
    @JSONField(name = "reshtk")
    private String responseHeaderKeys;

    /**
     * Enable flag, set through setEnable; isEnable is derived from the response code instead
     */
    private boolean enable = true;

    public SDKConfig() {
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public int getRecoveryCycleTimeS() {
        return recoveryCycleTimeS;
    }

    public void setRecoveryCycleTimeS(int recoveryCycleTimeS) {
        this.recoveryCycleTimeS = recoveryCycleTimeS;
    }

    public int getClientSaveTime() {
        return clientSaveTime;
    }

    public void setClientSaveTime(int clientSaveTime) {
        this.clientSaveTime = clientSaveTime;
    }

    public String getUploadAddress() {
        return uploadAddress;
    }

    public void setUploadAddress(String uploadAddress) {
        this.uploadAddress = uploadAddress;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getDeviceIpAddress() {
        return deviceIpAddress;
    }

    public void setDeviceIpAddress(String deviceIpAddress) {
        this.deviceIpAddress = deviceIpAddress;
    }


    public String getPingAddress() {
        return pingAddress;
    }

    public void setPingAddress(String pingAddress) {
        this.pingAddress = pingAddress;
    }

    public int getStartProbabilityTime() {
        return startProbabilityTime;
    }

    public void setStartProbabilityTime(int startProbabilityTime) {
        this.startProbabilityTime = startProbabilityTime;
    }

    public int getHeaderCollectionStrategy() {
        return headerCollectionStrategy;
    }

    public void setHeaderCollectionStrategy(int headerCollectionStrategy) {
        this.headerCollectionStrategy = headerCollectionStrategy;
    }

    public int getUploadScenario() {
        return uploadScenario;
    }

    public void setUploadScenario(int uploadScenario) {
        this.uploadScenario = uploadScenario;
    }

    public int getTraceThreshold() {
        return traceThreshold;
    }

    public void setTraceThreshold(int traceThreshold) {
        this.traceThreshold = traceThreshold;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by getCaptureConfig.
     */
    public List<CaptureConfig> getCaptureConfigList() {
        return captureConfigList;
    }

    /**
     * Scans captureConfigList in order and returns the first entry whose name equals, ignoring
     * case, either the service's captureType() or its captureName(). Entries with a null name are
     * skipped, and null is returned when nothing matches. The list must have been set, because
     * iterating a null list throws NullPointerException. For a service with type "network", an
     * entry named "NETWORK" matches.
     */
    public CaptureConfig getCaptureConfig(ICaptureService service) {
        for (CaptureConfig config : captureConfigList) {
            if(null == config.getName()) {
                continue;
            }
            // Type is tested before name within one entry, but list order decides overall. An
            // earlier entry that matches only by name wins over a later entry that matches by
            // type.
            if (config.getName().equalsIgnoreCase(service.captureType())) {
                return config;
            } else if (config.getName().equalsIgnoreCase(service.captureName())) {
                return config;
            }
        }

        return null;
    }

    public void setCaptureConfigList(List<CaptureConfig> captureConfig) {
        this.captureConfigList = captureConfig;
    }

    public NetworkTraceConfig getNetworkTraceConfig() {
        return networkTraceConfig;
    }

    public void setNetworkTraceConfig(NetworkTraceConfig networkTraceConfig) {
        this.networkTraceConfig = networkTraceConfig;
    }

    public String[] getRequestHeaderKeys() {
        return requestHeaderKeys;
    }

    public void setRequestHeaderKeys(String[] requestHeaderKeys) {
        this.requestHeaderKeys = requestHeaderKeys;
    }

    public String getResponseHeaderKeys() {
        return responseHeaderKeys;
    }

    public void setResponseHeaderKeys(String responseHeaderKeys) {
        this.responseHeaderKeys = responseHeaderKeys;
    }

    /**
     * Returns false only for code 20110. Every other value returns true, including 0 and error
     * codes such as 20103 (SERVER_ERROR).
     */
    public boolean isEnable() {
        return responseCode != ResponseCode.NO_MODEL_ENABLE.getCode();
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
    
}
