/*
 * Holds all of the SDK's runtime state in one instance that is reached through AppConfigHolder.
 * Single-value fields are volatile and are read and written without locks. The two attribute maps
 * and the lazily made user id are reached only through synchronized methods. Several getters fall
 * back on "last" values that were restored earlier, so those setters must be called before the
 * first read. Examples are setLastUserId before getUserId and setLastUserTags before getUserTags.
 */
package com.tordenix.rum.android.sdk.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.ModuleConfig;
import com.tordenix.rum.android.sdk.q0.ReportConfig;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.core.ResourceSnapshotProvider;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 运行时状态: 接入点、上下文、身份、用户与应用属性、远端配置以及开关
 */
public class SdkConfig {

    /**
     * The instance is created when AppConfigHolder is first initialized, which the JVM does once,
     * so every getInstance call returns the same object.
     */
    public static class AppConfigHolder {
        private static final SdkConfig INSTANCE = new SdkConfig();

        public static SdkConfig getInstance() {
            return INSTANCE;
        }
    }

    /**
     * volatile makes a value written on one thread visible to readers on other threads without a
     * lock. Check-then-set sequences on these fields are not atomic.
     */
    private volatile Context context;
    private volatile String endpoint;
    private volatile String serviceId;
    private volatile String workspace;
    private volatile String deviceId;

    private volatile String appName;
    private volatile String appVersionName;
    private volatile String appVersion;
    private volatile String appChannel;
    private volatile String appFramework;
    private volatile String appType;
    private volatile String environment;

    private volatile String userId;
    private volatile String userName;
    /**
     * Both maps are only touched inside synchronized methods, which serialize updates and keep
     * insertion order.
     */
    private final Map<String, Object> userExtraInfo = new LinkedHashMap<>();
    private final Map<String, Object> extraInfo = new LinkedHashMap<>();

    private volatile String lastViewId;
    private volatile String lastViewName;
    private volatile String lastSessionId;
    private volatile String lastUserId;
    private volatile String lastUserName;
    private volatile String lastUserTags;

    private volatile String netIp;
    private volatile String netModel;
    private volatile boolean inForeground;

    private volatile boolean sampled;
    private volatile boolean stopped;
    public volatile boolean configFetchDisabled;

    private volatile AppConfig appConfig;
    private volatile ModuleConfig webConfig;
    private volatile ReportConfig reportConfig;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * 接入点可以不带协议头, 默认 https; 无法解析出 host 时置空
     */
    public void setEndpoint(String endpoint) {
        // Null and "" both clear the endpoint, so getHost then returns null.
        if (TextUtils.isEmpty(endpoint)) {
            this.endpoint = null;
            return;
        }
        String url = endpoint.trim();
        // Any scheme already present is kept as written; only an input without "://" gets https.
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getHost())) {
            this.endpoint = null;
            return;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.endpoint = url;
    }

    /**
     * 接入点的 host[:port]
     */
    public String getHost() {
        return endpoint == null ? null : Uri.parse(endpoint).getEncodedAuthority();
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    /**
     * 用户设置的版本优先, 否则为安装包的版本
     */
    public String getAppVersion() {
        // An empty appVersion counts as unset, just like null.
        return TextUtils.isEmpty(appVersion) ? appVersionName : appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getAppFramework() {
        return appFramework;
    }

    public void setAppFramework(String appFramework) {
        this.appFramework = appFramework;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppEnv() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getAppPackage() {
        // This is null until setContext has been called.
        return context == null ? null : context.getPackageName();
    }

    /**
     * 匿名用户 id: 沿用上次保存的 user.id, 没有时新生成
     */
    public synchronized String getUserId() {
        // The id is fixed on the first call and never recomputed. A lastUserId set later is
        // ignored; with no lastUserId set, a new id comes from Utils.randomUuid().
        if (userId == null) {
            userId = TextUtils.isEmpty(lastUserId) ? Utils.randomUuid() : lastUserId;
        }
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public synchronized String getUserTags() {
        // Extras set in this run take precedence. With none, the restored lastUserTags string is
        // returned, which may be null.
        return userExtraInfo.isEmpty() ? lastUserTags : new JSONObject(userExtraInfo).toString();
    }

    public synchronized void setUserExtraInfo(Map<String, Object> info) {
        // Clearing first makes this replace everything; passing null leaves the map empty, so
        // getUserTags falls back to lastUserTags.
        userExtraInfo.clear();
        addUserExtraInfo(info);
    }

    public synchronized void addUserExtraInfo(Map<String, Object> info) {
        if (info != null) {
            userExtraInfo.putAll(info);
        }
    }

    public synchronized Map<String, Object> getExtraInfo() {
        // A copy is returned, so callers can iterate or change it without holding the lock and
        // without touching the stored map.
        return new LinkedHashMap<>(extraInfo);
    }

    public synchronized void setExtraInfo(Map<String, Object> info) {
        extraInfo.clear();
        addExtraInfo(info);
    }

    public synchronized void addExtraInfo(Map<String, Object> info) {
        if (info != null) {
            extraInfo.putAll(info);
        }
    }

    /**
     * 全局属性 (extra info) 的 JSON
     */
    public synchronized String getProperties() {
        // null rather than "{}" when nothing is set.
        return extraInfo.isEmpty() ? null : new JSONObject(extraInfo).toString();
    }

    /**
     * 恢复上次保存的全局属性 JSON
     */
    public synchronized void setProperties(String properties) {
        if (TextUtils.isEmpty(properties)) {
            return;
        }
        try {
            // Restored keys are merged into what is already there, and equal keys are overwritten.
            // A JSON parse error is thrown before putAll, so the map is then left as it was.
            extraInfo.putAll(Utils.jsonToMap(new JSONObject(properties)));
        } catch (Exception e) {
            RumLogger.warning("SdkConfig", "restore properties failed: %s", e.getMessage());
        }
    }

    public String getLastViewId() {
        return lastViewId;
    }

    public void setLastViewId(String lastViewId) {
        this.lastViewId = lastViewId;
    }

    public String getLastViewName() {
        return lastViewName;
    }

    public void setLastViewName(String lastViewName) {
        this.lastViewName = lastViewName;
    }

    public String getLastSessionId() {
        return lastSessionId;
    }

    public void setLastSessionId(String lastSessionId) {
        this.lastSessionId = lastSessionId;
    }

    public String getLastUserId() {
        return lastUserId;
    }

    public void setLastUserId(String lastUserId) {
        this.lastUserId = lastUserId;
    }

    public String getLastUserName() {
        return lastUserName;
    }

    public void setLastUserName(String lastUserName) {
        this.lastUserName = lastUserName;
    }

    public String getLastUserTags() {
        return lastUserTags;
    }

    public void setLastUserTags(String lastUserTags) {
        this.lastUserTags = lastUserTags;
    }

    public String getNetIp() {
        return netIp;
    }

    public void setNetIp(String netIp) {
        this.netIp = netIp;
    }

    public String getNetModel() {
        return netModel;
    }

    public void setNetModel(String netModel) {
        this.netModel = netModel;
    }

    public boolean getInForeground() {
        return inForeground;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public void setSampled(boolean sampled) {
        this.sampled = sampled;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * 采样命中且未停止
     */
    public boolean isEnabled() {
        // Both flags start false, so the SDK stays disabled until setSampled(true) is called;
        // setStopped(true) disables it again regardless of sampling.
        return sampled && !stopped;
    }

    public boolean isConfigFetchDisabled() {
        return configFetchDisabled;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public ModuleConfig getWebConfig() {
        return webConfig;
    }

    public void setWebConfig(ModuleConfig webConfig) {
        this.webConfig = webConfig;
    }

    public void setReportConfig(ReportConfig reportConfig) {
        this.reportConfig = reportConfig;
    }

    private volatile ResourceSnapshotProvider okHttp3SnapshotProvider;
    private volatile ResourceSnapshotProvider okHttp2SnapshotProvider;
    private volatile ResourceSnapshotProvider httpUrlConnectionSnapshotProvider;

    public ResourceSnapshotProvider getOkHttp3SnapshotProvider() {
        return okHttp3SnapshotProvider;
    }

    public void setOkHttp3SnapshotProvider(ResourceSnapshotProvider provider) {
        this.okHttp3SnapshotProvider = provider;
    }

    public ResourceSnapshotProvider getOkHttp2SnapshotProvider() {
        return okHttp2SnapshotProvider;
    }

    public void setOkHttp2SnapshotProvider(ResourceSnapshotProvider provider) {
        this.okHttp2SnapshotProvider = provider;
    }

    public ResourceSnapshotProvider getHttpUrlConnectionSnapshotProvider() {
        return httpUrlConnectionSnapshotProvider;
    }

    public void setHttpUrlConnectionSnapshotProvider(ResourceSnapshotProvider provider) {
        this.httpUrlConnectionSnapshotProvider = provider;
    }

    public void setLogLevel(LoggerLevelEnum level) {
        // The level is not stored on this object; it goes straight to RumLogger.
        RumLogger.setLevel(level);
    }
}
