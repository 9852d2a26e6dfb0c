package com.tordenix.rum.config;

import android.content.Context;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.util.MapJsonConverter;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.options.CaptureConfig;
import com.tordenix.rum.android.sdk.config.CollectorConfig;
import com.tordenix.rum.android.sdk.config.ConfigChangeListener;
import com.tordenix.rum.android.sdk.config.FilterRule;
import com.tordenix.rum.android.sdk.config.ReportConfig;
import com.tordenix.rum.android.sdk.config.SamplingConfig;
import com.tordenix.rum.android.sdk.config.TracingConfig;
import com.tordenix.rum.android.sdk.config.WebCollectorsConfig;
import com.tordenix.rum.android.sdk.config.WebConfig;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.z0.NetworkMonitor;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.model.ClientInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.TestOnly;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理RUM的配置：本地/远端配置的加载、解析以及配置变更的通知。
 */
public class ConfigManager {
    private static final String TAG = "ConfigManager";

    private static Boolean isInit = false;

    private static NativeLibraryLoader nativeLibraryLoader = new DefaultNativeLibraryLoader();

    public interface NativeLibraryLoader {
        void loadLibrary(String libName) throws UnsatisfiedLinkError;
    }

    public static class DefaultNativeLibraryLoader implements NativeLibraryLoader {
        private DefaultNativeLibraryLoader() {
        }

        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError {
            System.loadLibrary(libName);
        }
    }

    @TestOnly
    public static void setNativeLibraryLoader(NativeLibraryLoader loader) {
        nativeLibraryLoader = loader;
    }

    @TestOnly
    public static void resetNativeLibraryLoader() {
        nativeLibraryLoader = new DefaultNativeLibraryLoader();
    }

    @TestOnly
    public static void resetInitState() {
        isInit = false;
    }

    private Exception asException(Throwable throwable) {
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        return new Exception(throwable);
    }

    private CaptureConfig options;

    private OtelTracer otel;

    private final List<ConfigChangeListener> configableList = new CopyOnWriteArrayList<>();

    private void notifyFlutterConfigChanged(SamplingConfig samplingConfig) {
        Map<String, Object> networkTrace = getNetworkTraceConfig(samplingConfig);
        if (networkTrace == null) {
            return;
        }
        try {
            Class<?> flutterPluginClass = Class.forName(
                "com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin"
            );
            Method method = flutterPluginClass.getDeclaredMethod("setNetworkTraceConfig", Map.class);
            method.setAccessible(true);
            method.invoke(null, networkTrace);
        } catch (Throwable e) {
            Logger.warn("AlibabaCloudRUM", "<notifyFlutterConfigChanged> error. error: %s", e.getMessage());
        }
    }

    public interface NativeInitHook {
        void nativeInit(String endpoint, String workspace, String service,
                       String deviceId, String cachePath, String[] configTypes);
    }

    private NativeInitHook nativeInitHook;

    @TestOnly
    public void setNativeInitHook(NativeInitHook hook) {
        this.nativeInitHook = hook;
    }

    private ConfigManager() {
    }

    /**
     * 静态内部类，用于延迟初始化单例实例
     */
    public static class Holder {
        public static final ConfigManager INSTANCE = new ConfigManager();

        private Holder() {
        }
    }

    /**
     * 获取ConfigManager的单例实例
     * 
     * @return ConfigManager实例
     */
    public static synchronized ConfigManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 配置更新的回调，由native层回调。
     */

    public static void configCallback(String configJson, String clientIp, String webConfigJson) {
        Logger.debug(TAG, "configCallback: clientiP : %s, configJson : %s, webConfig : %s", clientIp, configJson, webConfigJson);

        if (!TextUtils.isEmpty(clientIp)) {
            NetworkMonitor.setClientIp(clientIp);
        }

        if (!TextUtils.isEmpty(webConfigJson)) {
            WebConfig webConfig1 = ConfigManager.getInstance().parseWebConfig(webConfigJson);
            CaptureConfig.ComponentsHolder.getInstance().setWebConfig(webConfig1);
        }

        if (!TextUtils.isEmpty(configJson)) {
            ConfigManager.getInstance().onHandleResponse(configJson);
        }
    }

    /**
     * 解析配置响应返回
     *
     * @param event 配置JSON
     * @return 返回一个包含采样率的相关对象，具体信息请参考{@link SamplingConfig}.
     */
    public static SamplingConfig parseConfig(String event) {
        if (TextUtils.isEmpty(event)) {
            Logger.debug(TAG, "parseConfig: configJson is null or empty");
            return null;
        }

        SamplingConfig samplingConfig = new SamplingConfig();

        try {
            JSONObject configJson = new JSONObject(event);
            if (configJson.has("enable")) {
                samplingConfig.enable = configJson.getBoolean("enable");
            }

            if (configJson.has("session") && configJson.getJSONObject("session").has("sampling")) {
                samplingConfig.sessionSampling = configJson.getJSONObject("session").getDouble("sampling");
            }

            if (configJson.has("report")) {
                ReportConfig reportConfig = new ReportConfig();
                if (configJson.getJSONObject("report").has("flush_interval")) {
                    reportConfig.flushInterval = configJson.getJSONObject("report").getLong("flush_interval");
                }

                if (configJson.getJSONObject("report").has("max_batch_count")) {
                    reportConfig.maxBatchCount = configJson.getJSONObject("report").getLong("max_batch_count");
                }
                samplingConfig.report = reportConfig;
            }

            if (configJson.has("device_ip")) {
                samplingConfig.deviceIp = configJson.getString("device_ip");
            }

            if (configJson.has("collectors")) {
                JSONArray collectors = configJson.getJSONArray("collectors");
                List<CollectorConfig> samplingCollectors = new ArrayList<>();
                for (int i = 0; i < collectors.length(); i++) {
                    final JSONObject collectorJson = collectors.getJSONObject(i);
                    final CollectorConfig collector = new CollectorConfig();

                    if (collectorJson.has("name")) {
                        collector.name = collectorJson.getString("name");
                    }

                    if (collectorJson.has("sampling")) {
                        collector.sampling = collectorJson.getDouble("sampling");
                    }

                    if (collectorJson.has("threshold")) {
                        collector.threshold = collectorJson.getInt("threshold");
                    }

                    if (collectorJson.has("enable")) {
                        collector.enable = collectorJson.getBoolean("enable");
                    }

                    if (collectorJson.has("filters")) {
                        JSONArray filtersJson = collectorJson.getJSONArray("filters");
                        List<FilterRule> filters = new ArrayList<>();
                        for (int j = 0; j < filtersJson.length(); j++) {
                            JSONObject filterJson = filtersJson.getJSONObject(j);
                            FilterRule filterRule = new FilterRule();
                            if (filterJson.has("match")) {
                                filterRule.match = filterJson.getString("match");
                            }

                            if (filterJson.has("match_exp")) {
                                filterRule.matchExp = filterJson.getString("match_exp");
                            }
                            filters.add(filterRule);
                        }

                        collector.filters = filters;
                    }
                    samplingCollectors.add(collector);

                }
                samplingConfig.collectors = samplingCollectors;

            }

            if (configJson.has("tracing")) {
                JSONObject tracingJson = configJson.getJSONObject("tracing");
                TracingConfig tracingConfig = new TracingConfig();
                if (tracingJson.has("enable")) {
                    tracingConfig.enable = tracingJson.getBoolean("enable");
                }

                if (tracingJson.has("rules")) {
                    JSONArray rulesJson = tracingJson.getJSONArray("rules");
                    List<FilterRule> rules = new ArrayList<>();
                    for (int i = 0; i < rulesJson.length(); i++) {
                        JSONObject ruleJson = rulesJson.getJSONObject(i);
                        FilterRule filterRule = new FilterRule();
                        if (ruleJson.has("match")) {
                            filterRule.match = ruleJson.getString("match");
                        }

                        if (ruleJson.has("match_exp")) {
                            filterRule.matchExp = ruleJson.getString("match_exp");
                        }

                        if (ruleJson.has("enable")) {
                            filterRule.enable = ruleJson.getBoolean("enable");
                        }

                        if (ruleJson.has("baggage")) {
                            filterRule.baggage = ruleJson.getBoolean("baggage");
                        }

                        if (ruleJson.has("sampling")) {
                            filterRule.sampling = ruleJson.getDouble("sampling");
                        }

                        if (ruleJson.has("protocols")) {
                            JSONArray protocolsJson = ruleJson.getJSONArray("protocols");
                            List<String> protocols = new ArrayList<>();
                            for (int j = 0; j < protocolsJson.length(); j++) {
                                protocols.add(protocolsJson.getString(j));
                            }
                            filterRule.protocols = protocols;
                        }
                        rules.add(filterRule);
                    }
                    tracingConfig.rules = rules;
                }
                samplingConfig.tracing = tracingConfig;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "parseConfig error: %s", e.getMessage());
            return null;
        }

        return samplingConfig;
    }

    private SamplingConfig loadDefault() {
        String json = MapJsonConverter.readJsonFile(
                options.getContext(),
                "rum_android_config.json");
        return parseConfig(json);
    }

    private static native void init(String endpoint, String workspace, String service, String deviceId, String cachePath, String[] configTypes);

    private static native String[] getConfig(String configType);

    private static native void fetchConfig();

    @TestOnly
    public void initForTest(CaptureConfig options, OtelTracer otel) {
        this.options = options;
        this.otel = otel;
    }

    public void init(CaptureConfig options, OtelTracer otel) throws Exception {
        if (!isInit) {
            try {
                nativeLibraryLoader.loadLibrary("lng_config");
                nativeLibraryLoader.loadLibrary("config-sdk");
                isInit = true;
            } catch (Throwable e) {
                Logger.error(TAG, "loadLibrary config-sdk error: " + e.getMessage());
                throw asException(e);
            }
        }

        this.options = options;
        this.otel = otel;

        Context context = options.getContext();
        if (context == null) {
            Logger.error(TAG, "ConfigManager init failed: Context is null, skip native initialization");
            return;
        }

        File filesDir = context.getFilesDir();
        File cacheDir = new File(filesDir, options.getServiceName() + "/cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        ClientInfo clientInfo = DeviceInfo.getInstance(context).getHardwareInfo();

        String uid = TextUtils.isEmpty(options.getDeviceId()) ? clientInfo.getAppId() : options.getDeviceId();

        try {
            NativeInitHook hook = nativeInitHook;
            if (hook != null) {
                hook.nativeInit(
                        options.getEndpoint(),
                        options.getWorkspace(),
                        options.getServiceName(),
                        uid,
                        cacheDir.getAbsolutePath(),
                        new String[]{"rum_app_config", "rum_web_config"}
                );
            } else {
                nativeInit(
                    options.getEndpoint(),
                    options.getWorkspace(),
                    options.getServiceName(),
                    uid,
                    cacheDir.getAbsolutePath(),
                    new String[]{"rum_app_config", "rum_web_config"}
                );
            }
        } catch (Throwable e) {
            Logger.error(TAG, "nativeInit error: %s", e.getMessage());
            throw asException(e);
        }
    }

    public void nativeInit(String endpoint, String workspace, String service, String deviceId, String cachePath, String[] configTypes) {
        init(endpoint, workspace, service, deviceId, cachePath, configTypes);
    }

    public SamplingConfig start() {
        SamplingConfig samplingConfig = getLocalConfig();
        if (samplingConfig == null) {
            Logger.warn(TAG, "getLocalConfig returns null, fallback to default config");
            samplingConfig = loadDefault();
        }
        if (samplingConfig == null) {
            Logger.warn(TAG, "loadDefault returns null, stop start safely");
            return null;
        }
        options.setConfig(samplingConfig);
        SessionManager.initSessionId();
        updateConfig();

        if (!TextUtils.isEmpty(samplingConfig.getDeviceIp())) {
            NetworkMonitor.setClientIp(samplingConfig.getDeviceIp());
        }

        return samplingConfig;
    }

    public void notifyConfigChanged(SamplingConfig samplingConfig) {
        for (ConfigChangeListener listener : configableList) {
            listener.onConfigChanged(samplingConfig);
        }
        notifyFlutterConfigChanged(samplingConfig);
    }

    public SamplingConfig getLocalConfig() {
        String[] configs = getConfig("rum_app_config");
        SamplingConfig samplingConfig;

        if (configs != null && !TextUtils.isEmpty(configs[0])) {
            Logger.debug(TAG, "getLocalConfig: config is :" + configs[0] + " webConfig is :" + configs[1]);
            if (!TextUtils.isEmpty(configs[0])) {
                samplingConfig = parseConfig(configs[0]);
            } else {
                samplingConfig = null;
            }

            if (!TextUtils.isEmpty(configs[1])) {
                WebConfig webConfig = parseWebConfig(configs[1]);

                CaptureConfig.ComponentsHolder.getInstance().setWebConfig(webConfig);
            }

            return samplingConfig;
        } else {
            Logger.debug(TAG, "getLocalConfig: config is empty");
        }

        return loadDefault();
    }

    public WebConfig parseWebConfig(String config) {
        if (TextUtils.isEmpty(config)) {
            Logger.debug(TAG, "parseWebConfig: webConfig is null or empty");
            return null;
        }

        try {
            WebConfig webConfig = new WebConfig();
            JSONObject rootConfig = new JSONObject(config);
            if (rootConfig.has("collectors")) {
                JSONArray collectors = rootConfig.getJSONArray("collectors");
                if (collectors != null) {
                    WebCollectorsConfig collectorsConfig = new WebCollectorsConfig();

                    for (int i = 0; i < collectors.length(); i++) {
                        JSONObject collectorJson = collectors.getJSONObject(i);
                        String collectorName = collectorJson.getString("name");
                        switch (collectorName) {
                            case "action":
                                collectorsConfig.action = collectorJson.getBoolean("enable");
                                break;
                            case "perf":
                                collectorsConfig.perf = collectorJson.getBoolean("enable");
                                break;
                            case "webVitals":
                                collectorsConfig.webVitals = collectorJson.getBoolean("enable");
                                break;
                            case "api":
                                collectorsConfig.api = collectorJson.getBoolean("enable");
                                break;
                            case "staticResource":
                                collectorsConfig.staticResource = collectorJson.getBoolean("enable");
                                break;
                            case "consoleError":
                                collectorsConfig.consoleError = collectorJson.getBoolean("enable");
                                break;
                            case "jsError":
                                collectorsConfig.jsError = collectorJson.getBoolean("enable");
                                break;
                            case "view":
                                webConfig.spaMode = collectorJson.getString("spaMode");
                                break;
                        }
                    }
                    webConfig.collectors = collectorsConfig;
                }
            }

            return webConfig;
        } catch (Exception e) {
            Logger.debug(TAG, "parseWebConfig: parse json error");

            return null;
        }
    }

    public void updateConfig() {
        if (this.options.isConfigFetchDisabled()) {
            return;
        }

        Logger.debug(TAG, "start to fetch config");
        fetchConfig();
    }

    public void onHandleResponse(String event) {
        Logger.debug(TAG, "onHandleResponse: config : %s", event);
        SamplingConfig config = parseConfig(event);

        if (config == null) {
            Logger.debug(TAG, "onHandleResponse: config is null");
            return;
        }

        Logger.debug(TAG, "onHandleResponse: config body %s; config ip: %s", event, config.getDeviceIp());
        if (this.options.isConfigFetchDisabled()) {
            return;
        }

        this.options.setConfig(config);
        this.options.setReportConfig(config.getReportConfig());

        if (!TextUtils.isEmpty(config.getDeviceIp())) {
            NetworkMonitor.setClientIp(config.getDeviceIp());
        }

        notifyConfigChanged(config);
    }

    public void registerConfigChanged(ConfigChangeListener listener) {
        if (configableList.contains(listener)) {
            return;
        }

        configableList.add(listener);
    }

    public void removeConfigChanged(ConfigChangeListener listener) {
        if (!configableList.contains(listener)) {
            return;
        }

        configableList.remove(listener);
    }

    @TestOnly
    public int getConfigableListSize() {
        return configableList.size();
    }

    @TestOnly
    public void clearConfigableList() {
        configableList.clear();
    }

    public Map<String, Object> getNetworkTraceConfig() {
        return getNetworkTraceConfig(options.getConfig());
    }

    public Map<String, Object> getNetworkTraceConfig(SamplingConfig samplingConfig) {
        if (samplingConfig == null) {
            return null;
        }
        TracingConfig tracingConfig = samplingConfig.getTracingConfig();
        if (tracingConfig == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("enable", tracingConfig.isEnable());
        List<FilterRule> rules = tracingConfig.getRules();
        if (rules != null && !rules.isEmpty()) {
            List<Map<String, Object>> ruleList = new ArrayList<>();
            for (FilterRule rule : rules) {
                Map<String, Object> ruleMap = new HashMap<>();
                if (!TextUtils.isEmpty(rule.getMatch())) {
                    ruleMap.put("match", rule.getMatch());
                }
                if (!TextUtils.isEmpty(rule.getMatchExp())) {
                    ruleMap.put("match_exp", rule.getMatchExp());
                }
                ruleMap.put("enable", rule.isEnable());
                ruleMap.put("baggage", rule.isBaggage());
                ruleMap.put("sampling", rule.getSampling());
                List<String> protocols = rule.getProtocols();
                if (protocols != null && !protocols.isEmpty()) {
                    ruleMap.put("protocols", new ArrayList<>(protocols));
                }
                ruleList.add(ruleMap);
            }
            result.put("rules", ruleList);
        }
        return result;
    }
}
