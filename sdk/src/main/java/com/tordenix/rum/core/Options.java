/*
 * Holds the SDK settings in one process-wide instance reached through getInstance. It covers app,
 * user and session identity, environment, trace type, logging level, endpoint and upload URLs, the
 * gzip flag, the context, the enabled flag and the remote config, plus lists of integrations and
 * performance collectors. Most setters only store a value; setLoggerLevel also pushes the level
 * into Logger, and setSession builds a new holder. Several fields are public, so assigning them
 * directly bypasses the setters.
 */
package com.tordenix.rum.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.core.config.SDKConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class Options {

    private static class Holder {
        /**
         * The instance lives as long as the process and keeps any Context passed to setContext.
         * This annotation silences Android Lint's static-field leak warning; it does not prevent
         * the context from being kept.
         */
        @SuppressLint("StaticFieldLeak")
        private static final Options INSTANCE = new Options();
    }

    public static Options getInstance() {
        return Options.Holder.INSTANCE;
    }

    private Options() {
    }

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private String appName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    private String appVersion;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    private String appChannel;
    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    /**
     * Defaults to android until setAppType replaces it.
     */
    private String appType = "android";

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }
    
    private String appPackage;

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    private String appFramework;

    public String getAppFramework() {
        return appFramework;
    }

    public void setAppFramework(String appFramework) {
        this.appFramework = appFramework;
    }
    
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    private Map<String, Object> userExtraInfo;

    public Map<String, Object> getUserExtraInfo() {
        return userExtraInfo;
    }

    /**
     * Serializes the map with fastjson on each call, so later changes to the map show up in the
     * result. A null map gives null and an empty map gives {}. Example: a map of vip to true
     * yields {"vip":true}.
     */
    public String getUserExtraInfoStr() {
        if (userExtraInfo == null) {
            return null;
        } else {
            return JSON.toJSONString(userExtraInfo);
        }
    }

    public void setUserExtraInfo(Map<String, Object> userExtraInfo) {
        this.userExtraInfo = userExtraInfo;
    }

    public SessionOptions session;

    /**
     * Builds a fresh SessionOptions each time, so earlier references keep the old ids. session
     * stays null until this is called or the public field is assigned.
     */
    public void setSession(String sessionId, String prevSessionId) {
        SessionOptions sessionOptions = new SessionOptions();
        sessionOptions.sessionId = sessionId;
        sessionOptions.previousSessionId = prevSessionId;
        this.session = sessionOptions;
    }

    private String environment;

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    private String traceType = Constants.TRACE_TYPE_W3C;

    public String getTraceType() {
        return traceType;
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    public LoggerLevelEnum loggerLevel;
    /**
     * Also pushes the level into Logger. Assigning the public loggerLevel field directly skips
     * that step and leaves Logger on its previous level.
     */
    public void setLoggerLevel(LoggerLevelEnum loggerLevel) {
        this.loggerLevel = loggerLevel;
        Logger.setLoggerLevel(loggerLevel);
    }

    public LoggerLevelEnum getLoggerLevel() {
        return loggerLevel;
    }


    /**
     * endpoint, configUrl and uploadUrl are stored separately. None is derived from another here,
     * so each must be set on its own.
     */
    private String endpoint;
    private String configUrl;

    private String uploadUrl;

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    @NotNull
    private final List<Integration> integrations = new CopyOnWriteArrayList<>();

    public void addIntegration(@NotNull Integration integration) {
        integrations.add(integration);
    }

    @NotNull
    public List<Integration> getIntegrations() {
        return integrations;
    }

    /**
     * Boxed and null until set; unboxing it in a condition without a null check throws
     * NullPointerException.
     */
    public Boolean isGzip;

    public Boolean getGzip() {
        return isGzip;
    }

    public void setGzip(Boolean gzip) {
        isGzip = gzip;
    }


    @NotNull
    private final List<IPerformanceCollector> performanceCollectors = new ArrayList<>();

    public void addPerformanceCollector(@NotNull IPerformanceCollector collector) {
        performanceCollectors.add(collector);
    }

    @NotNull
    public List<IPerformanceCollector> getPerformanceCollectors() {
        return performanceCollectors;
    }



    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public String properties;

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }


    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * False until setEnabled(true) is called or the field is assigned directly.
     */
    public boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Null until setRemoteConfig is called, so readers must handle the case where it is missing.
     */
    public SDKConfig remoteConfig;

    public SDKConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void setRemoteConfig(SDKConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }
}
