/*
 * Loads, parses and distributes the RUM configuration, bridging a native config library and Java
 * listeners. init loads two native libraries, creates a per-service cache directory and passes
 * endpoint, workspace, service, device id and two config type names to native init. start must
 * come next: it reads the cached app config through native getConfig, falls back to a bundled
 * asset, stores the result in SdkConfig and requests a remote fetch. Native code delivers results
 * through the static configCallback, which parses the web and app JSON and, via onHandleResponse,
 * updates SdkConfig, the network monitor's address and each registered ConfigListener, then
 * mirrors the tracing rules to a plugin class found by reflection. The options field set in init
 * is shared by start, updateConfig, onHandleResponse and getNetworkTraceConfig, so those need init
 * or initForTest first.
 */
package com.tordenix.rum.config;

import android.content.Context;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.q0.ConfigListener;
import com.tordenix.rum.android.sdk.q0.TrackingRule;
import com.tordenix.rum.android.sdk.q0.ReportConfig;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.CaptureSettings;
import com.tordenix.rum.android.sdk.q0.FeatureFlags;
import com.tordenix.rum.android.sdk.q0.ModuleConfig;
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

    /**
     * Set only after both native libraries load, so a failed load is retried on the next init
     * call. Being static, it covers every caller of the singleton and survives until
     * resetInitState.
     */
    private static Boolean isInit = false;

    /**
     * Indirection over System.loadLibrary so tests can substitute a loader. init reads it whenever
     * loading is still needed.
     */
    private static NativeLibraryLoader nativeLibraryLoader = new DefaultNativeLibraryLoader();

    /**
     * Hook for loading a native library by name. Failure is signalled with UnsatisfiedLinkError,
     * which init catches as a Throwable and rethrows.
     */
    public interface NativeLibraryLoader {
        void loadLibrary(String libName) throws UnsatisfiedLinkError;
    }

    /**
     * Production loader that delegates straight to System.loadLibrary, which maps the bare name to
     * the platform library file.
     */
    public static class DefaultNativeLibraryLoader implements NativeLibraryLoader {
        private DefaultNativeLibraryLoader() {
        }

        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError {
            System.loadLibrary(libName);
        }
    }

    /**
     * Replaces the static loader for all later init calls. Pair it with resetNativeLibraryLoader
     * and resetInitState so other tests see the default again.
     */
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
        // Clears the static flag so the next init loads the libraries again.
        isInit = false;
    }

    /**
     * Lets init declare only Exception while it catches Throwable. An Exception passes through
     * unchanged; an Error such as UnsatisfiedLinkError becomes the cause of a new Exception.
     */
    private Exception asException(Throwable throwable) {
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        return new Exception(throwable);
    }

    /**
     * Set by init or initForTest. start, updateConfig, onHandleResponse, loadDefault and the
     * no-argument getNetworkTraceConfig dereference it without a null check.
     */
    private SdkConfig options;

    private OtelTracer otel;

    /**
     * A copy-on-write list lets notifyConfigChanged iterate over a snapshot while listeners
     * register or unregister from other threads or from inside a callback, without
     * ConcurrentModificationException.
     */
    private final List<ConfigListener> configableList = new CopyOnWriteArrayList<>();

    /**
     * Pushes the tracing section to the plugin only when getNetworkTraceConfig yields a map,
     * meaning the config is non-null and has a tracing section. The static
     * setNetworkTraceConfig(Map) is invoked with a null receiver. Any failure, including an absent
     * class, is only logged as a warning.
     */
    private void notifyFlutterConfigChanged(AppConfig samplingConfig) {
        Map<String, Object> networkTrace = getNetworkTraceConfig(samplingConfig);
        if (networkTrace == null) {
            return;
        }
        try {
            Class<?> flutterPluginClass = Class.forName(
                "com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin"
            );
            Method method = flutterPluginClass.getDeclaredMethod("setNetworkTraceConfig", Map.class);
            // Allows the call even if the method is not public; otherwise invoke would throw
            // IllegalAccessException into the catch below.
            method.setAccessible(true);
            method.invoke(null, networkTrace);
        } catch (Throwable e) {
            RumLogger.warning("AlibabaCloudRUM", "<notifyFlutterConfigChanged> error. error: %s", e.getMessage());
        }
    }

    /**
     * When set, replaces the native init call in init so tests can capture the six arguments
     * without native code.
     */
    public interface NativeInitHook {
        void nativeInit(String endpoint, String workspace, String service,
                       String deviceId, String cachePath, String[] configTypes);
    }

    private NativeInitHook nativeInitHook;

    @TestOnly
    public void setNativeInitHook(NativeInitHook hook) {
        this.nativeInitHook = hook;
    }

    /**
     * Private so that the single instance comes only from Holder.
     */
    private ConfigManager() {
    }

    /**
     * 静态内部类，用于延迟初始化单例实例
     */
    public static class Holder {
        /**
         * Created when Holder is first touched, on the first getInstance call; JVM class
         * initialization guarantees a single instance across threads.
         */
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
        RumLogger.debug(TAG, "configCallback: clientiP : %s, configJson : %s, webConfig : %s", clientIp, configJson, webConfigJson);

        // Each of the three arguments is handled independently and only when non-empty, so native
        // code can report just an IP, just a web config, or any mix of them.
        if (!TextUtils.isEmpty(clientIp)) {
            NetworkMonitor.updateLocalAddress(clientIp);
        }

        // setWebConfig receives null when parseWebConfig rejects malformed JSON.
        if (!TextUtils.isEmpty(webConfigJson)) {
            ModuleConfig webConfig = ConfigManager.getInstance().parseWebConfig(webConfigJson);
            SdkConfig.AppConfigHolder.getInstance().setWebConfig(webConfig);
        }

        // Takes the same path as any fetched response, so an empty configJson leaves SdkConfig and
        // the listeners untouched.
        if (!TextUtils.isEmpty(configJson)) {
            ConfigManager.getInstance().onHandleResponse(configJson);
        }
    }

    /**
     * 解析配置响应返回
     *
     * @param response 配置JSON
     * @return 返回一个包含采样率的相关对象，具体信息请参考{@link AppConfig}.
     */
    public static AppConfig parseConfig(String response) {
        // Returns null both for empty input and for any JSON error, so callers cannot tell the two
        // apart. Keys absent from the JSON leave AppConfig's own defaults in place.
        if (TextUtils.isEmpty(response)) {
            RumLogger.debug(TAG, "parseConfig: configJson is null or empty");
            return null;
        }

        AppConfig samplingConfig = new AppConfig();

        try {
            JSONObject configJson = new JSONObject(response);
            // Every key is optional, but a key present with the wrong type, for example "enable":
            // "yes", makes getBoolean throw. The whole parse then returns null rather than a
            // partial config.
            if (configJson.has("enable")) {
                samplingConfig.enabled = configJson.getBoolean("enable");
            }

            // Both levels are checked because getJSONObject throws on a missing key.
            // {"session":{}} leaves sampleRate at its default.
            if (configJson.has("session") && configJson.getJSONObject("session").has("sampling")) {
                samplingConfig.sampleRate = configJson.getJSONObject("session").getDouble("sampling");
            }

            // A fresh ReportConfig replaces reportConfig whenever "report" exists, even when it
            // carries neither field.
            if (configJson.has("report")) {
                ReportConfig reportConfig = new ReportConfig();
                if (configJson.getJSONObject("report").has("flush_interval")) {
                    reportConfig.flushInterval = configJson.getJSONObject("report").getLong("flush_interval");
                }

                if (configJson.getJSONObject("report").has("max_batch_count")) {
                    reportConfig.maxBatchCount = configJson.getJSONObject("report").getLong("max_batch_count");
                }
                samplingConfig.reportConfig = reportConfig;
            }

            // The "device_ip" value is stored as appId. start and onHandleResponse later hand it
            // to NetworkMonitor.updateLocalAddress.
            if (configJson.has("device_ip")) {
                samplingConfig.appId = configJson.getString("device_ip");
            }

            // Collectors keep their JSON order. An object without known fields still yields an
            // entry with defaults, and an empty array yields an empty list rather than null.
            if (configJson.has("collectors")) {
                JSONArray collectors = configJson.getJSONArray("collectors");
                List<CaptureConfig> samplingCollectors = new ArrayList<>();
                for (int i = 0; i < collectors.length(); i++) {
                    final JSONObject collectorJson = collectors.getJSONObject(i);
                    final CaptureConfig collector = new CaptureConfig();

                    if (collectorJson.has("name")) {
                        collector.name = collectorJson.getString("name");
                    }

                    if (collectorJson.has("sampling")) {
                        collector.sampleRate = collectorJson.getDouble("sampling");
                    }

                    // "threshold" goes into maxItems; getInt truncates a fractional value, so 10.7
                    // becomes 10.
                    if (collectorJson.has("threshold")) {
                        collector.maxItems = collectorJson.getInt("threshold");
                    }

                    if (collectorJson.has("enable")) {
                        collector.enabled = collectorJson.getBoolean("enable");
                    }

                    // Collector filters read only match and match_exp. enable, baggage, sampling
                    // and protocols are parsed only for tracing rules.
                    if (collectorJson.has("filters")) {
                        JSONArray filtersJson = collectorJson.getJSONArray("filters");
                        List<TrackingRule> filters = new ArrayList<>();
                        for (int j = 0; j < filtersJson.length(); j++) {
                            JSONObject filterJson = filtersJson.getJSONObject(j);
                            TrackingRule filterRule = new TrackingRule();
                            if (filterJson.has("match")) {
                                filterRule.urlPattern = filterJson.getString("match");
                            }

                            if (filterJson.has("match_exp")) {
                                filterRule.matchType = filterJson.getString("match_exp");
                            }
                            filters.add(filterRule);
                        }

                        collector.items = filters;
                    }
                    samplingCollectors.add(collector);

                }
                samplingConfig.captures = samplingCollectors;

            }

            // Tracing rules share the TrackingRule type with collector filters but also carry
            // enable, baggage, sampling and protocols, which getNetworkTraceConfig later turns
            // back into maps.
            if (configJson.has("tracing")) {
                JSONObject tracingJson = configJson.getJSONObject("tracing");
                CaptureSettings tracingConfig = new CaptureSettings();
                if (tracingJson.has("enable")) {
                    tracingConfig.enabled = tracingJson.getBoolean("enable");
                }

                if (tracingJson.has("rules")) {
                    JSONArray rulesJson = tracingJson.getJSONArray("rules");
                    List<TrackingRule> rules = new ArrayList<>();
                    for (int i = 0; i < rulesJson.length(); i++) {
                        JSONObject ruleJson = rulesJson.getJSONObject(i);
                        TrackingRule filterRule = new TrackingRule();
                        if (ruleJson.has("match")) {
                            filterRule.urlPattern = ruleJson.getString("match");
                        }

                        if (ruleJson.has("match_exp")) {
                            filterRule.matchType = ruleJson.getString("match_exp");
                        }

                        if (ruleJson.has("enable")) {
                            filterRule.enabled = ruleJson.getBoolean("enable");
                        }

                        if (ruleJson.has("baggage")) {
                            filterRule.baggage = ruleJson.getBoolean("baggage");
                        }

                        if (ruleJson.has("sampling")) {
                            filterRule.samplingRate = ruleJson.getDouble("sampling");
                        }

                        // getString converts non-string entries to text, so a numeric entry 2
                        // becomes "2".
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
                    tracingConfig.captures = rules;
                }
                samplingConfig.captureSettings = tracingConfig;
            }
        } catch (JSONException e) {
            RumLogger.error(TAG, "parseConfig error: %s", e.getMessage());
            return null;
        }

        return samplingConfig;
    }

    /**
     * Reads the bundled asset through the context in options, so init must have set options first.
     * Returns null when the asset text is empty or not valid config JSON, because parseConfig
     * rejects it.
     */
    private AppConfig loadDefault() {
        String json = Utils.readAssetAsString(
                options.getContext(),
                "rum_android_config.json");
        return parseConfig(json);
    }

    /**
     * Native entry points bound by the loaded libraries; calling one before the libraries load
     * throws UnsatisfiedLinkError.
     */
    private static native void init(String endpoint, String workspace, String service, String deviceId, String cachePath, String[] configTypes);

    /**
     * getLocalConfig treats element 0 of the result as the app config and element 1 as the web
     * config.
     */
    private static native String[] getConfig(String configType);

    /**
     * Triggers the native fetch; updated configuration reaches Java through configCallback.
     */
    private static native void fetchConfig();

    @TestOnly
    public void initForTest(SdkConfig options, OtelTracer otel) {
        this.options = options;
        this.otel = otel;
    }

    /**
     * Libraries load before the context check, so a load failure throws even with a null context.
     * A null context only logs and returns, with options already stored.
     */
    public void init(SdkConfig options, OtelTracer otel) throws Exception {
        if (!isInit) {
            try {
                // lng_config is loaded before config-sdk. If either one fails, isInit stays false
                // and the error propagates, wrapped when it is not an Exception.
                nativeLibraryLoader.loadLibrary("lng_config");
                nativeLibraryLoader.loadLibrary("config-sdk");
                isInit = true;
            } catch (Throwable e) {
                RumLogger.error(TAG, "loadLibrary config-sdk error: " + e.getMessage());
                throw asException(e);
            }
        }

        this.options = options;
        this.otel = otel;

        Context context = options.getContext();
        if (context == null) {
            RumLogger.error(TAG, "ConfigManager init failed: Context is null, skip native initialization");
            return;
        }

        File filesDir = context.getFilesDir();
        // The cache lives at files/<serviceId>/cache, one directory per service. mkdirs also
        // creates missing parents.
        File cacheDir = new File(filesDir, options.getServiceId() + "/cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        ClientInfo clientInfo = DeviceInfo.getInstance(context).getHardwareInfo();

        // A non-empty device id in options takes priority; an empty or null one falls back to the
        // hardware-derived id.
        String uid = TextUtils.isEmpty(options.getDeviceId()) ? clientInfo.getDeviceId() : options.getDeviceId();

        try {
            // Reading the hook into a local once means a concurrent setNativeInitHook cannot
            // change it between the null check and the call.
            NativeInitHook hook = nativeInitHook;
            // Both branches pass identical arguments, including the two config type names whose
            // cached values getLocalConfig later reads.
            if (hook != null) {
                hook.nativeInit(
                        options.getEndpoint(),
                        options.getWorkspace(),
                        options.getServiceId(),
                        uid,
                        cacheDir.getAbsolutePath(),
                        new String[]{"rum_app_config", "rum_web_config"}
                );
            } else {
                nativeInit(
                    options.getEndpoint(),
                    options.getWorkspace(),
                    options.getServiceId(),
                    uid,
                    cacheDir.getAbsolutePath(),
                    new String[]{"rum_app_config", "rum_web_config"}
                );
            }
        } catch (Throwable e) {
            RumLogger.error(TAG, "nativeInit error: %s", e.getMessage());
            throw asException(e);
        }
    }

    /**
     * Public bridge to the private static native init, used by init when no hook is set.
     */
    public void nativeInit(String endpoint, String workspace, String service, String deviceId, String cachePath, String[] configTypes) {
        init(endpoint, workspace, service, deviceId, cachePath, configTypes);
    }

    /**
     * The loadDefault fallback mainly covers cached JSON that fails to parse, because
     * getLocalConfig already falls back to the asset when nothing is cached. If both fail, options
     * keep their previous app config and neither the session id nor the fetch starts.
     */
    public AppConfig start() {
        AppConfig samplingConfig = getLocalConfig();
        if (samplingConfig == null) {
            RumLogger.warning(TAG, "getLocalConfig returns null, fallback to default config");
            samplingConfig = loadDefault();
        }
        if (samplingConfig == null) {
            RumLogger.warning(TAG, "loadDefault returns null, stop start safely");
            return null;
        }
        options.setAppConfig(samplingConfig);
        // The local config is stored first, so it is already in options when the session id is
        // created and the remote fetch is requested.
        SessionManager.initSessionId();
        updateConfig();

        if (!TextUtils.isEmpty(samplingConfig.getAppId())) {
            NetworkMonitor.updateLocalAddress(samplingConfig.getAppId());
        }

        return samplingConfig;
    }

    /**
     * Listeners run synchronously on the caller's thread in registration order. An exception from
     * one skips later listeners and the plugin notification.
     */
    public void notifyConfigChanged(AppConfig samplingConfig) {
        for (ConfigListener listener : configableList) {
            listener.onConfigChanged(samplingConfig);
        }
        notifyFlutterConfigChanged(samplingConfig);
    }

    public AppConfig getLocalConfig() {
        String[] configs = getConfig("rum_app_config");
        AppConfig samplingConfig;

        // Only a non-empty app config counts as cached. In that case the web config at index 1 is
        // applied as a side effect, and the parsed app config is returned even if parsing gave
        // null. Otherwise the bundled asset is used and the web config is left alone.
        if (configs != null && !TextUtils.isEmpty(configs[0])) {
            RumLogger.debug(TAG, "getLocalConfig: config is :" + configs[0] + " webConfig is :" + configs[1]);
            if (!TextUtils.isEmpty(configs[0])) {
                samplingConfig = parseConfig(configs[0]);
            } else {
                samplingConfig = null;
            }

            if (!TextUtils.isEmpty(configs[1])) {
                ModuleConfig webConfig = parseWebConfig(configs[1]);

                SdkConfig.AppConfigHolder.getInstance().setWebConfig(webConfig);
            }

            return samplingConfig;
        } else {
            RumLogger.debug(TAG, "getLocalConfig: config is empty");
        }

        return loadDefault();
    }

    /**
     * Unlike parseConfig, this catches every Exception. A collector without "name" or "enable", or
     * a "view" collector without "spaMode", makes the whole result null. Unknown names are
     * ignored, and a repeated name keeps its last entry. Without "collectors", flags stay at
     * ModuleConfig's default.
     */
    public ModuleConfig parseWebConfig(String config) {
        if (TextUtils.isEmpty(config)) {
            RumLogger.debug(TAG, "parseWebConfig: webConfig is null or empty");
            return null;
        }

        try {
            ModuleConfig webConfig = new ModuleConfig();
            JSONObject rootConfig = new JSONObject(config);
            if (rootConfig.has("collectors")) {
                JSONArray collectors = rootConfig.getJSONArray("collectors");
                if (collectors != null) {
                    FeatureFlags collectorsConfig = new FeatureFlags();

                    for (int i = 0; i < collectors.length(); i++) {
                        JSONObject collectorJson = collectors.getJSONObject(i);
                        String collectorName = collectorJson.getString("name");
                        switch (collectorName) {
                            case "action":
                                collectorsConfig.userActionEnabled = collectorJson.getBoolean("enable");
                                break;
                            case "perf":
                                collectorsConfig.performanceEnabled = collectorJson.getBoolean("enable");
                                break;
                            case "webVitals":
                                collectorsConfig.webVitalsEnabled = collectorJson.getBoolean("enable");
                                break;
                            case "api":
                                collectorsConfig.networkEnabled = collectorJson.getBoolean("enable");
                                break;
                            case "staticResource":
                                collectorsConfig.resourceEnabled = collectorJson.getBoolean("enable");
                                break;
                            case "consoleError":
                                collectorsConfig.consoleErrorEnabled = collectorJson.getBoolean("enable");
                                break;
                            case "jsError":
                                collectorsConfig.jsErrorEnabled = collectorJson.getBoolean("enable");
                                break;
                            case "view":
                                webConfig.spaMode = collectorJson.getString("spaMode");
                                break;
                        }
                    }
                    webConfig.flags = collectorsConfig;
                }
            }

            return webConfig;
        } catch (Exception e) {
            RumLogger.debug(TAG, "parseWebConfig: parse json error");

            return null;
        }
    }

    /**
     * Returns silently when options disable fetching. Otherwise it asks native code to fetch, and
     * no result comes back here.
     */
    public void updateConfig() {
        if (this.options.isConfigFetchDisabled()) {
            return;
        }

        RumLogger.debug(TAG, "start to fetch config");
        fetchConfig();
    }

    /**
     * Parsing runs before the disabled check, so invalid JSON is logged even when fetching is
     * disabled. A valid config is then dropped without touching options or listeners.
     */
    public void onHandleResponse(String response) {
        RumLogger.debug(TAG, "onHandleResponse: config : %s", response);
        AppConfig config = parseConfig(response);

        if (config == null) {
            RumLogger.debug(TAG, "onHandleResponse: config is null");
            return;
        }

        RumLogger.debug(TAG, "onHandleResponse: config body %s; config ip: %s", response, config.getAppId());
        if (this.options.isConfigFetchDisabled()) {
            return;
        }

        // The whole config and its report section go into options before listeners run, so
        // listeners that read options see the new values. reportConfig is null when the response
        // had no "report" key.
        this.options.setAppConfig(config);
        this.options.setReportConfig(config.getReportConfig());

        if (!TextUtils.isEmpty(config.getAppId())) {
            NetworkMonitor.updateLocalAddress(config.getAppId());
        }

        notifyConfigChanged(config);
    }

    /**
     * contains compares with equals, so a listener equal to one already registered is ignored.
     */
    public void registerConfigChanged(ConfigListener listener) {
        if (configableList.contains(listener)) {
            return;
        }

        configableList.add(listener);
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public void removeConfigChanged(ConfigListener listener) {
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

    /**
     * Uses the config currently held in options, which is the one stored by start or by the latest
     * accepted response.
     */
    public Map<String, Object> getNetworkTraceConfig() {
        return getNetworkTraceConfig(options.getAppConfig());
    }

    /**
     * Rebuilds the tracing section as plain maps and lists with the same keys as its JSON. A rule
     * with match "api" and protocols ["http"] becomes {match, enable, baggage, sampling,
     * protocols}, with no match_exp key. Empty match strings and empty protocol lists are omitted,
     * and "rules" is absent when there are none.
     */
    public Map<String, Object> getNetworkTraceConfig(AppConfig samplingConfig) {
        if (samplingConfig == null) {
            return null;
        }
        CaptureSettings tracingConfig = samplingConfig.getCaptureSettings();
        if (tracingConfig == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("enable", tracingConfig.getEnabled());
        List<TrackingRule> rules = tracingConfig.getCaptures();
        if (rules != null && !rules.isEmpty()) {
            List<Map<String, Object>> ruleList = new ArrayList<>();
            for (TrackingRule rule : rules) {
                Map<String, Object> ruleMap = new HashMap<>();
                if (!TextUtils.isEmpty(rule.getUrlPattern())) {
                    ruleMap.put("match", rule.getUrlPattern());
                }
                if (!TextUtils.isEmpty(rule.getMatchType())) {
                    ruleMap.put("match_exp", rule.getMatchType());
                }
                ruleMap.put("enable", rule.getEnabled());
                ruleMap.put("baggage", rule.getBaggage());
                ruleMap.put("sampling", rule.getSamplingRate());
                List<String> protocols = rule.getProtocols();
                if (protocols != null && !protocols.isEmpty()) {
                    // Copies the protocols into a new list so the map handed to the plugin does
                    // not share the rule's own list.
                    ruleMap.put("protocols", new ArrayList<>(protocols));
                }
                ruleList.add(ruleMap);
            }
            result.put("rules", ruleList);
        }
        return result;
    }
}
