/*
 * Builds the javascript: URL that hands web collection settings to the page's
 * __ALRBridge.handleMessageFromNative function. Both bridge entry points go through buildResponse.
 * It wraps a type, an optional callback id and the map from buildConfigData into JSON and escapes
 * that JSON for a single-quoted JavaScript literal. buildConfigData reads the shared
 * AppConfigHolder singleton on every call, so each script reflects the app and web config held at
 * that moment.
 */
package com.tordenix.rum.android.sdk.webview5;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.hooks.StringTransformer;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.q0.FeatureFlags;
import com.tordenix.rum.android.sdk.q0.ModuleConfig;
import com.tordenix.rum.android.sdk.q0.TrackingRule;
import com.tordenix.rum.android.sdk.q0.CaptureSettings;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigBuilder implements StringTransformer {
    public static final String TAG = "WebView [ConfigBuilder]";
    public final SdkConfig config;

    public ConfigBuilder(SdkConfig config) {
        this.config = config;
    }

    @Override
    public String buildGetConfigScript(String callbackId) {
        return buildResponse("getConfig", callbackId);
    }

    @Override
    public String buildUpdateConfigScript() {
        return buildResponse("updateConfig", "123123123");
    }

    public final String buildResponse(String typeName, String callbackId) {
        Map<String, Object> response = new HashMap<>();
        response.put("type", typeName);
        // The comparison ignores case, so a type such as GETCONFIG would also carry the callback
        // id.
        if (typeName.equalsIgnoreCase("getConfig")) {
            response.put("callback_id", callbackId);
        }
        response.put("data", buildConfigData());
        
        try {
            JSONObject jsonObject = Utils.mapToJson(response);
            // An empty string is returned when the conversion yields null or throws, so callers
            // must treat "" as "no script to run".
            if (jsonObject == null) {
                return "";
            }
            RumLogger.debug(TAG, "buildGetConfigResponse: " + jsonObject);
            // Backslashes are doubled before single quotes are escaped. In the reverse order, the
            // backslash added before each quote would itself be doubled, and the quote would then
            // close the literal. For example, a value it's ends up as it\'s inside the quoted
            // argument.
            return String.format("javascript:window.__ALRBridge.handleMessageFromNative('%s')",
                    jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'"));
        } catch (JSONException e) {
            return "";
        }
    }
    
    /**
     * Fills the settings map in two stages: spaMode and collectors first, then session, tracing
     * and reportConfig. The second stage runs only when an app config exists.
     */
    public static Map<String, Object> buildConfigData() {
        Map<String, Object> configData = new HashMap<>();

        AppConfig appConfig = 
                SdkConfig.AppConfigHolder.getInstance().getAppConfig();
        ModuleConfig moduleConfig = 
                SdkConfig.AppConfigHolder.getInstance().getWebConfig();

        // The web module config takes precedence. Its flags map one to one onto the page's
        // collector switches, and if the flags are null an empty collectors map is sent.
        if (moduleConfig != null) {
            configData.put("spaMode", moduleConfig.getSpaMode());

            HashMap<String, Object> collectorsMap = new HashMap<>();
            FeatureFlags configFlags = moduleConfig.getFlags();
            if (configFlags != null) {
                collectorsMap.put("perf", configFlags.getPerformanceEnabled());
                collectorsMap.put("webVitals", configFlags.getWebVitalsEnabled());
                collectorsMap.put("api", configFlags.getNetworkEnabled());
                collectorsMap.put("staticResource", configFlags.getResourceEnabled());
                collectorsMap.put("consoleError", configFlags.getConsoleErrorEnabled());
                collectorsMap.put("jsError", configFlags.getJsErrorEnabled());
                collectorsMap.put("action", configFlags.getUserActionEnabled());
            }

            configData.put("collectors", collectorsMap);
        } else {
            // Without a module config, spaMode comes from the capture named routechange: enabled
            // gives "auto" and disabled gives the string "false". If no such capture exists,
            // spaMode is left out.
            if (appConfig != null) {
                for (CaptureConfig capture : appConfig.getCaptures()) {
                    if (capture.getName().equals("routechange")) {
                        configData.put("spaMode", capture.getEnabled() ? "auto" : "false");
                        break;
                    }
                }
            } else {
                // With no app config at all, spaMode defaults to "auto".
                configData.put("spaMode", "auto");
            }

            // In this fallback every collector is switched on.
            HashMap<String, Boolean> collectorsMap = new HashMap<>();
            collectorsMap.put("perf", true);
            collectorsMap.put("webVitals", true);
            collectorsMap.put("api", true);
            collectorsMap.put("staticResource", true);
            collectorsMap.put("consoleError", true);
            collectorsMap.put("jsError", true);
            collectorsMap.put("action", true);
            configData.put("collectors", collectorsMap);
        }
        
        // These three sections depend only on the app config, whichever branch above set the
        // collectors.
        if (appConfig != null) {
            HashMap<String, String> sessionMap = new HashMap<>();
            sessionMap.put("sampleRate", "1");
            sessionMap.put("storage", "localStorage");
            configData.put("session", sessionMap);
            
            HashMap<String, Object> tracingMap = new HashMap<>();
            List<HashMap<String, Object>> allowedUrls = new ArrayList<>();
            tracingMap.put("tracestate", true);
            tracingMap.put("sample", 100);
            // With no capture settings, tracing is sent disabled with an empty allowedUrls list.
            CaptureSettings captureSetting = appConfig.getCaptureSettings();
            if (captureSetting != null) {
                tracingMap.put("enable", captureSetting.getEnabled());
                if (captureSetting.getCaptures() != null && !captureSetting.getCaptures().isEmpty()) {
                    for(TrackingRule trackingRule : captureSetting.getCaptures()) {
                        if (!TextUtils.isEmpty(trackingRule.getUrlPattern())) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("match", "https://" + trackingRule.getUrlPattern());
                            List<String> propagatorTypes = trackingRule.getProtocols();
                            List<String> tags = new ArrayList<>();
                            if (propagatorTypes != null && !propagatorTypes.isEmpty()) {
                                for(String propagatorType : propagatorTypes) {
                                    // "w3c" is sent as "tracecontext"
                                    if ("w3c".equals(propagatorType)) {
                                        tags.add("tracecontext");
                                    } else {
                                        tags.add(propagatorType);
                                    }
                                }
                            }

                            map.put("propagatorTypes", tags);
                            allowedUrls.add(map);
                        }
                    }
                }
            } else {
                tracingMap.put("enable", false);
            }
            
            tracingMap.put("allowedUrls", allowedUrls);
            configData.put("tracing", tracingMap);
            
            // Fixed batching values, passed to the page as they are.
            HashMap<String, Integer> reportConfigMap = new HashMap<>();
            reportConfigMap.put("flushTime", 3000);
            reportConfigMap.put("maxEventCount", 20);
            configData.put("reportConfig", reportConfigMap);
        }
        
        return configData;
    }
}
