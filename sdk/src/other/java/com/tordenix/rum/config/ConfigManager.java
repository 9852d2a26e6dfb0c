/*
 * Loads the native config libraries once per process and initializes the native side with
 * endpoint, workspace, service, device id and a per-service cache directory. It then turns the
 * config JSON the native side returns into AppConfig and ModuleConfig objects. start reads the
 * cached app config through getConfig, falls back to the bundled config.json asset, stores the
 * result on SdkConfig and requests a remote fetch unless remote config is disabled. configCallback
 * takes new config strings, records the client IP, stores the web config on AppConfigHolder and
 * passes the app config to onHandleResponse, which updates SdkConfig and fans the change out to
 * registered ConfigListeners and, by reflection, to a Flutter plugin. init or initForTest must run
 * first, since the later steps read the options it stores.
 */
package com.tordenix.rum.config;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.q0.CaptureSettings;
import com.tordenix.rum.android.sdk.q0.ConfigListener;
import com.tordenix.rum.android.sdk.q0.FeatureFlags;
import com.tordenix.rum.android.sdk.q0.ModuleConfig;
import com.tordenix.rum.android.sdk.q0.ReportConfig;
import com.tordenix.rum.android.sdk.q0.TrackingRule;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.model.SessionInfo;
import com.tordenix.rum.android.sdk.network.ClientIpManager;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OTelExporter;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.a1.CommonUtils;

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

public class ConfigManager {
  private static final String TAG = "ConfigManager";
  private SdkConfig options;
  private OTelExporter otel;
  /**
   * Static, so the libraries load at most once per process across init calls; only a run that
   * loads both libraries sets it, and resetInitState clears it for tests.
   */
  private static Boolean isInit = false;

  /**
   * 可替换的原生库加载器接口，用于测试时模拟加载失败场景。
   */
  public interface NativeLibraryLoader {
    /**
     * Implementations signal a failed load by throwing, and init lets that throw reach its caller.
     */
    void loadLibrary(String libName) throws UnsatisfiedLinkError;
  }

  /** 默认实现：使用 {@link System#loadLibrary(String)} 加载动态库。 */
  public static class DefaultNativeLibraryLoader implements NativeLibraryLoader {
    private DefaultNativeLibraryLoader() {}

    @Override
    public void loadLibrary(String libName) throws UnsatisfiedLinkError {
      System.loadLibrary(libName);
    }
  }

  /**
   * Static and swappable so tests can simulate load failures; init consults it each time isInit is
   * false.
   */
  private static NativeLibraryLoader nativeLibraryLoader = new DefaultNativeLibraryLoader();

  /**
   * 仅供测试使用：替换原生库加载实现。
   *
   * @param loader 自定义加载器
   */
  @TestOnly
  public static void setNativeLibraryLoader(NativeLibraryLoader loader) {
    nativeLibraryLoader = loader;
  }

  /** 仅供测试使用：恢复默认的原生库加载实现。 */
  @TestOnly
  public static void resetNativeLibraryLoader() {
    nativeLibraryLoader = new DefaultNativeLibraryLoader();
  }

  /** 仅供测试使用：重置 isInit 为 false，以便重新加载动态库。 */
  @TestOnly
  public static void resetInitState() {
    isInit = false;
  }

  /**
   * Copy-on-write, so notifyConfigChanged can iterate while listeners are added or removed on
   * other threads; registerConfigChanged keeps entries unique.
   */
  private final List<ConfigListener> configableList = new CopyOnWriteArrayList<>();

  public static class Holder {
    /**
     * Built when Holder is first loaded, which the JVM's class initialization does exactly once.
     */
    public static final ConfigManager INSTANCE = new ConfigManager();
    private Holder() {}
  }

  private ConfigManager() {}

  public synchronized static ConfigManager getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * Native entry point reached through nativeInit; Java tells it apart from the instance init by
   * its six arguments.
   */
  private static native void init(String endpoint, String ws, String service, String device, String stateDir,String[] types);

  private static native void fetchConfig();
  /**
   * Returns cached config strings for a type; getLocalConfig reads index 0 as the app config and
   * index 1 as the web config.
   */
  private static native String[] getConfig(String type);

  public void init(SdkConfig options, OTelExporter otel) throws Exception{
    if(!isInit){
      try {
        // Both libraries load in this order before isInit is set, so a failure on either leaves
        // isInit false and the next init retries both.
        nativeLibraryLoader.loadLibrary("lng_config");
        nativeLibraryLoader.loadLibrary("config-sdk");
        isInit = true;
      } catch (Exception e) {
        RumLogger.error(TAG, "loadLibrary config-sdk error: " + e.getMessage());
        throw e;
      }
    }
    // Stored before any native call because start, updateConfig, onHandleResponse and
    // getNetworkTraceConfig all read options.
    this.options = options;
    this.otel = otel;
    File filesDir = options.getContext().getFilesDir();
    // Per-service state directory: service "shop" gives <filesDir>/shop/cache. It is created if
    // absent before its path is handed to the native init.
    File stateDir = new File(filesDir, options.getServiceName() + "/cache");
    if (!stateDir.exists()) {
      stateDir.mkdirs();
    }
    SessionInfo sessionInfo = DeviceInfo.getInstance(options.getContext()).getIdentity();
    String deviceInfo;
    // A device id set on the options takes precedence; only a null or empty one falls back to the
    // id from DeviceInfo's identity.
    if(TextUtils.isEmpty(options.getDeviceId())) {
      deviceInfo = sessionInfo.getDeviceId();
    } else {
      deviceInfo = options.getDeviceId();
    }
    String endpoint = options.getEndpoint();
    String ws = options.getWorkspace();
    String serviceName = options.getServiceName();
    String absolutePath = stateDir.getAbsolutePath();
    // These are the two config types the native side is initialized with; rum_app_config is the
    // type getLocalConfig later reads.
    String[] types = new String[]{"rum_app_config","rum_web_config"};
    nativeInit(endpoint, ws, serviceName, deviceInfo, absolutePath, types);
  }

  /**
   * Forwards to the static native init. Java picks that overload because it is the one taking six
   * arguments.
   */
  public void nativeInit(String endpoint, String ws, String serviceName, String deviceInfo, String absolutePath, String[] types) {
    init(endpoint, ws, serviceName, deviceInfo, absolutePath, types);
  }

  @TestOnly
  public void initForTest(SdkConfig options, OTelExporter otel) {
    this.options = options;
    this.otel = otel;
  }

  /**
   * Returns the active config, or null when neither the cached nor the bundled config parses. On
   * null nothing else runs: no session id is initialized and no fetch starts.
   */
  public AppConfig start() {

    AppConfig config = getLocalConfig();
    // getLocalConfig already falls back to the asset when the cache is empty, so this second
    // fallback covers a cached config that failed to parse.
    if (config == null) {
      config = loadDefault();
    }
    if (config == null) {
      return null;
    }
    options.setAppConfig(config);

    // The session id is initialized only once a usable config is in place. updateConfig then asks
    // the native side to fetch, which it skips when remote config is disabled.
    SessionManager.initSessionId();
    updateConfig();

    // save clientIp
    if(!TextUtils.isEmpty(config.getAppId())) {
      // appId holds the config's device_ip value (see parseConfig) and is stored as the client IP.
      ClientIpManager.setClientIp(config.getAppId());
    }

    return config;
  }

  /**
   * Listeners run synchronously on the caller's thread in registration order, then the Flutter
   * plugin is updated; an exception from a listener stops the remaining steps.
   */
  public void notifyConfigChanged(AppConfig config) {
    for (ConfigListener listener : configableList) {
      listener.onConfigChanged(config);
    }

    notifyFlutterConfigChanged(config);
  }

  /**
   * Returns early when the config has no tracing section. Reflection avoids a compile-time
   * dependency on the plugin, and when its class or method is absent, the Throwable catch only
   * logs a warning.
   */
  private void notifyFlutterConfigChanged(AppConfig config) {
    Map<String, Object> networkTrace = getNetworkTraceConfig(config);
    if (networkTrace == null) {
      return;
    }

    try {
      Class<?> pluginClass = Class.forName("com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin");
      Method method = pluginClass.getDeclaredMethod("setNetworkTraceConfig", Map.class);
      method.setAccessible(true);
      // Invoked with a null receiver, so setNetworkTraceConfig must be static.
      method.invoke(null, networkTrace);
    } catch (Throwable e) {
      RumLogger.warning(TAG, "<notifyFlutterConfigChanged> error. error: %s", e.getMessage());
    }
  }

  /**
   * Each argument is handled only when non-empty, in the order client IP, web config, app config.
   * A web config that fails to parse stores null on AppConfigHolder.
   */
  public static void configCallback(String config, String clientIp, String webConfig) {
    RumLogger.debug(
        TAG, "configCallback: clientiP : %s, configJson : %s, webConfig : %s", clientIp, config, webConfig);

    if(!TextUtils.isEmpty(clientIp)) {
      // save clientIp
      ClientIpManager.setClientIp(clientIp);
    }
    if(!TextUtils.isEmpty(webConfig)) {
      //save webConfig
      ModuleConfig moduleConfig = ConfigManager.getInstance().parseWebConfig(webConfig);
      SdkConfig.AppConfigHolder.getInstance().setWebConfig(moduleConfig);
    }
    if(!TextUtils.isEmpty(config)) {
      // notify onConfigChanged
      ConfigManager.getInstance().onHandleResponse(config);
    }
  }

  /**
   * Reads only keys that are present, so absent ones keep AppConfig's defaults. A key of the wrong
   * type throws JSONException, which discards the whole config and returns null. Example:
   * {"enable":false,"session":{"sampling":0.2}} yields enabled false and sampleRate 0.2, with the
   * other fields untouched.
   */
  public static AppConfig parseConfig(String configJson) {
    if (TextUtils.isEmpty(configJson)) {
      RumLogger.debug(TAG, "parseConfig: configJson is null or empty");
      return null;
    }

    AppConfig config = new AppConfig();
    try {
      JSONObject jsonObject = new JSONObject(configJson);
      if (jsonObject.has("enable")) {
        config.enabled = jsonObject.getBoolean("enable");
      }

      if (jsonObject.has("session")) {
        if (jsonObject.getJSONObject("session").has("sampling")) {
          config.sampleRate = jsonObject.getJSONObject("session").getDouble("sampling");
        }
      }

      // A report object replaces reportConfig even when it holds neither key, leaving
      // ReportConfig's own defaults.
      if (jsonObject.has("report")) {

        ReportConfig reportConfig = new ReportConfig();

        if (jsonObject.getJSONObject("report").has("flush_interval")) {
          reportConfig.flushInterval = jsonObject.getJSONObject("report").getLong("flush_interval");
        }

        if (jsonObject.getJSONObject("report").has("max_batch_count")) {
          reportConfig.maxBatchCount = jsonObject.getJSONObject("report").getLong("max_batch_count");
        }
        config.reportConfig = reportConfig;
      }

      // The device_ip value is kept in appId, which start and onHandleResponse pass to
      // ClientIpManager.
      if (jsonObject.has("device_ip")) {
        config.appId = jsonObject.getString("device_ip");
      }

      // Each collector becomes one CaptureConfig in array order. Its threshold goes to maxItems
      // and its filters to items, where each filter keeps only match and match_exp.
      if (jsonObject.has("collectors")) {

        JSONArray jsonArray = jsonObject.getJSONArray("collectors");
        List<CaptureConfig> captureList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject captureObject = jsonArray.getJSONObject(i);
          CaptureConfig captureConfig = new CaptureConfig();

          if (captureObject.has("name")) {
            captureConfig.name = captureObject.getString("name");
          }

          if (captureObject.has("sampling")) {
            captureConfig.sampleRate = captureObject.getDouble("sampling");
          }

          if (captureObject.has("threshold")) {
            captureConfig.maxItems = captureObject.getInt("threshold");
          }

          if (captureObject.has("enable")) {
            captureConfig.enabled = captureObject.getBoolean("enable");
          }

          if (captureObject.has("filters")) {
            JSONArray ruleArray = captureObject.getJSONArray("filters");
            List<TrackingRule> rules = new ArrayList<>();
            for (int j = 0; j < ruleArray.length(); j++) {
              JSONObject ruleObject = ruleArray.getJSONObject(j);
              TrackingRule rule = new TrackingRule();

              if (ruleObject.has("match")) {
                rule.urlPattern = ruleObject.getString("match");
              }

              if (ruleObject.has("match_exp")) {
                rule.matchType = ruleObject.getString("match_exp");
              }
              rules.add(rule);
            }

            captureConfig.items = rules;
          }

          captureList.add(captureConfig);
        }

        config.captures = captureList;
      }

      // Tracing rules, unlike collector filters, also carry enable, baggage, sampling and a
      // protocols list; getNetworkTraceConfig turns them back into maps with the same keys.
      if (jsonObject.has("tracing")) {
        JSONObject tracingObject = jsonObject.getJSONObject("tracing");
        CaptureSettings captureSettings = new CaptureSettings();

        if (tracingObject.has("enable")) {
          captureSettings.enabled = tracingObject.getBoolean("enable");
        }

        if (tracingObject.has("rules")) {
          JSONArray ruleArray = tracingObject.getJSONArray("rules");
          List<TrackingRule> rules = new ArrayList<>();
          for (int i = 0; i < ruleArray.length(); i++) {
            JSONObject ruleObject = ruleArray.getJSONObject(i);
            TrackingRule rule = new TrackingRule();

            if (ruleObject.has("match")) {
              rule.urlPattern = ruleObject.getString("match");
            }

            if (ruleObject.has("match_exp")) {
              rule.matchType = ruleObject.getString("match_exp");
            }

            if (ruleObject.has("enable")) {
              rule.enabled = ruleObject.getBoolean("enable");
            }

            if (ruleObject.has("baggage")) {
              rule.baggage = ruleObject.getBoolean("baggage");
            }

            if (ruleObject.has("sampling")) {
              rule.samplingRate = ruleObject.getDouble("sampling");
            }

            if (ruleObject.has("protocols")) {
              JSONArray protocolsArray = ruleObject.getJSONArray("protocols");
              List<String> protocols = new ArrayList<>();
              for (int j = 0; j < protocolsArray.length(); j++) {
                protocols.add(protocolsArray.getString(j));
              }

              rule.protocols = protocols;
            }

            rules.add(rule);
          }

          captureSettings.captures = rules;
        }

        config.captureSettings = captureSettings;
      }

    } catch (JSONException e) {
      RumLogger.error(TAG, "parseConfig error: %s", e.getMessage());
      return null;
    }
    return config;
  }

  /**
   * Returns null when the asset text is empty or fails to parse, as parseConfig does for such
   * input.
   */
  private AppConfig loadDefault() {
    return ConfigManager.parseConfig(
        CommonUtils.readAssetAsString(options.getContext(), "config.json"));
  }

  /**
   * Prefers the config cached by the native side and falls back to config.json when no cached app
   * config exists. As a side effect, a cached web config is parsed and stored on AppConfigHolder.
   */
  public AppConfig getLocalConfig() {

    AppConfig localConfig;

    String[] configArr = ConfigManager.getConfig("rum_app_config");
    if (configArr == null || TextUtils.isEmpty(configArr[0])) {
      RumLogger.debug(TAG, "getLocalConfig: config is empty");
      localConfig = loadDefault();
    } else {
      RumLogger.debug(
          TAG,
          "getLocalConfig: config is :" + configArr[0] + " webConfig is :" + configArr[1]);
      // Stays null if the cached string fails to parse; start then tries the bundled asset.
      localConfig = null;
      if (!TextUtils.isEmpty(configArr[0])) {
        localConfig = ConfigManager.parseConfig(configArr[0]);
      }
      if(!TextUtils.isEmpty(configArr[1])) {
        ModuleConfig moduleConfig = parseWebConfig(configArr[1]);
        SdkConfig.AppConfigHolder.getInstance().setWebConfig(moduleConfig);
      }
    }

    return localConfig;
  }

  /**
   * Returns an empty ModuleConfig when there is no collectors key; otherwise flags are filled from
   * the named collectors. Names outside the switch are ignored, and a collector missing name,
   * enable or, for view, spaMode throws, which makes the whole result null.
   */
  public ModuleConfig parseWebConfig(String config) {
    if(TextUtils.isEmpty(config)) {
      RumLogger.debug(TAG, "parseWebConfig: webConfig is null or empty");
      return null;
    }

    ModuleConfig moduleConfig = new ModuleConfig();
    try {
      JSONObject configJson = new JSONObject(config);
      if(!configJson.has("collectors")) {
        return moduleConfig;
      }
      JSONArray collectors = configJson.getJSONArray("collectors");
      if(collectors == null) {
        return moduleConfig;
      }
      FeatureFlags featureFlags = new FeatureFlags();
      for (int i = 0; i < collectors.length();i++) {
        JSONObject collectorObj = collectors.getJSONObject(i);
        String name = collectorObj.getString("name");
        switch (name) {
          // rum_web_config
          case "perf":
            featureFlags.jsErrorEnabled = collectorObj.getBoolean("enable");
            break;
          case "staticResource":
            featureFlags.resourceEnabled = collectorObj.getBoolean("enable");
            break;
          case "jsError":
            featureFlags.userActionEnabled = collectorObj.getBoolean("enable");
            break;
          case "consoleError":
            featureFlags.networkEnabled = collectorObj.getBoolean("enable");
            break;
          case "action":
            featureFlags.webVitalsEnabled = collectorObj.getBoolean("enable");
            break;
          case "webVitals":
            featureFlags.consoleErrorEnabled = collectorObj.getBoolean("enable");
            break;
          case "api":
            featureFlags.performanceEnabled = collectorObj.getBoolean("enable");
            break;
          case "view":
            moduleConfig.spaMode = collectorObj.getString("spaMode");
            break;
        }
      }
      moduleConfig.flags = featureFlags;
    } catch (Exception e) {
      RumLogger.debug(TAG, "parseWebConfig: parse json error");
      return null;
    }
    return moduleConfig;
  }

  /**
   * Requires options from init or initForTest. Does nothing when remote config is disabled;
   * otherwise it starts the native fetch.
   */
  public void updateConfig() {
    if(options.isRemoteConfigDisabled()) {
      return;
    }
    RumLogger.debug(TAG, "start to fetch config");
    ConfigManager.fetchConfig();
  }

  /**
   * Parsing and logging happen before the remote-disabled check, so a disabled SDK still parses
   * the payload but changes nothing and notifies no one.
   */
  public void onHandleResponse(String config) {
    RumLogger.debug(TAG, "onHandleResponse: config : %s", config);

    AppConfig appConfig = parseConfig(config);
    if (appConfig == null) {
      RumLogger.debug(TAG, "onHandleResponse: config is null");
      return;
    }

    RumLogger.debug(TAG, "onHandleResponse: config body %s; config ip: %s", config, appConfig.getAppId());

    if (options.isRemoteConfigDisabled()) {
      return;
    }

    // The whole config is stored, and its report section is also pushed separately, which may be
    // unset when the payload had no report object.
    options.setAppConfig(appConfig);
    options.setReportConfig(appConfig.getReportConfig());
    if(!TextUtils.isEmpty(appConfig.getAppId())) {
      ClientIpManager.setClientIp(appConfig.getAppId());
    }

    notifyConfigChanged(appConfig);
  }

  /**
   * Registering the same listener twice has no effect, so it is notified once per change.
   */
  public void registerConfigChanged(ConfigListener listener) {
    // CopyOnWriteArrayList.contains is atomic
    if (configableList.contains(listener)) {
      return;
    }
    configableList.add(listener);
  }

  /**
   * Removing a listener that was never registered is a no-op.
   */
  public void removeConfigChanged(ConfigListener listener) {
    // CopyOnWriteArrayList.contains is atomic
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
   * Uses the config last stored on options by start or onHandleResponse.
   */
  public Map<String, Object> getNetworkTraceConfig() {
    return getNetworkTraceConfig(options.getAppConfig());
  }

  /**
   * Converts tracing settings back into plain maps keyed as parseConfig read them. A rule matching
   * "api" with sampling 0.5 gives a map holding match=api and sampling=0.5 plus its enable and
   * baggage values. Returns null when there is no config or no tracing section.
   */
  public Map<String, Object> getNetworkTraceConfig(AppConfig config) {
    if (config == null) {
      return null;
    }
    CaptureSettings captureSettings = config.getCaptureSettings();
    if (captureSettings == null) {
      return null;
    }
    Map<String, Object> captureSettingsMap = new HashMap<>();
    captureSettingsMap.put("enable", captureSettings.getEnabled());

    List<TrackingRule> captures = captureSettings.getCaptures();
    // The rules key is added only for a non-empty rule list, so consumers must treat a missing key
    // as no rules.
    if (captures != null && !captures.isEmpty()) {
      List<Map<String, Object>> rules = new ArrayList<>();
      for (TrackingRule rule : captures) {

        Map<String, Object> ruleMap = new HashMap<>();

        // Empty match and match_exp are left out, while enable, baggage and sampling are always
        // put, whatever their values.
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
          // Protocols are copied into a new list, so later changes to the rule's list do not alter
          // the map.
          ruleMap.put("protocols", new ArrayList<>(protocols));
        }

        rules.add(ruleMap);
      }
      captureSettingsMap.put("rules", rules);
    }
    return captureSettingsMap;
  }

}
