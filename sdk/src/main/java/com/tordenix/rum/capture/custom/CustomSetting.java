/*
 * Turns app-supplied custom events, custom logs and exceptions into root spans started through
 * OtelTracer. Each span carries an attribute map stamped with ClockSync's corrected time. The
 * event and log paths first merge the global extra info from SdkConfig with the caller's map, then
 * serialize the result through getExtraInfoJson into the "properties" attribute. Each record
 * method returns early when its capture switch is off, except recordFlutterCrash, which has no
 * switch.
 */
package com.tordenix.rum.capture.custom;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.customcapture.CustomCrashCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomEventCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomLogCapture;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSetting {

    /**
     * Tag for the error log written by getExtraInfoJson when serialization fails.
     */
    public static String logTag = "CustomSetting";

    /**
     * Records a custom event. It returns without starting a span when CustomEventCapture is
     * disabled. The name is used both as the span name and as custom.name.
     */
    public static void recordCustomEvent(@NotNull String name, String value, String group, String snapshot, Map<String, Object> extraInfoMap) {
        if (!CustomEventCapture.getEnabled()) {
            RumLogger.debug("AlibabaCloudRUM", "<setCustomEvent> feature is disabled");
            return;
        }

        // Global properties are copied first and the caller's map second, so caller keys win. For
        // example, global {env:"prod"} plus caller {env:"test", k:1} gives {env:"test", k:1}.
        Map<String, Object> globalProperties = SdkConfig.AppConfigHolder.getInstance().getExtraInfo();
        Map<String, Object> finalCustomExtraInfoJSON = new HashMap<>();
        if (globalProperties != null) finalCustomExtraInfoJSON.putAll(globalProperties);
        if (extraInfoMap != null) finalCustomExtraInfoJSON.putAll(extraInfoMap);
        // An empty merge is passed on as null instead of as an empty map, so no empty object is
        // built here.
        if (finalCustomExtraInfoJSON.isEmpty()) {
            finalCustomExtraInfoJSON = null;
        }

        final String finalCustomExtraInfoJsonStr = getExtraInfoJson(finalCustomExtraInfoJSON);

        RumLogger.verbose("AlibabaCloudRUM", "<setCustomEvent> custom.name: %s, custom.value: %s, custom.group: %s, custom.snapshots: %s, custom.extra: %s", name, value, group, snapshot, extraInfoMap);

        // Double-brace initialization creates an anonymous HashMap subclass. Its initializer can
        // only read effectively final locals, which is why the JSON string is held in a final
        // variable. Null arguments are stored as null values under their keys.
        OtelTracer.startRootSpan(name, new HashMap<String,Object>(){{

            put("timestamp", ClockSync.correctedTimeMillis());
            put("event_type", "custom");
            put("custom.name",name);
            put("custom.value",value);
            put("custom.group",group);
            put("custom.snapshots",snapshot);
            put("custom.parent_type","event");
            put("custom.type","event");
            put("properties",finalCustomExtraInfoJsonStr);
        }});
        RumLogger.verbose("AlibabaCloudRUM", "<setCustomEvent> end");
    }

    /**
     * Records a custom log. It returns silently when CustomLogCapture is disabled. An empty or
     * null group becomes "default" and an empty or null level becomes "info". The resulting group
     * is both the span name and custom.name.
     */
    public static void recordCustomLog(@NotNull String logContent, String group, String logLevel, String snapshots, Map<String, Object> extraInfoMap) {
        if (!CustomLogCapture.getEnabled()) {

            return;
        }

        String finalCustomName = group;
        if (TextUtils.isEmpty(finalCustomName)) {
            finalCustomName = "default";
        }
        String finalCustomLogLevel = logLevel;
        if (TextUtils.isEmpty(finalCustomLogLevel)) {
            finalCustomLogLevel = "info";
        }

        Map<String, Object> globalProperties = SdkConfig.AppConfigHolder.getInstance().getExtraInfo();
        Map<String, Object> finalCustomExtraInfoJSON = new HashMap<>();
        if (globalProperties != null) finalCustomExtraInfoJSON.putAll(globalProperties);
        if (extraInfoMap != null) finalCustomExtraInfoJSON.putAll(extraInfoMap);
        if (finalCustomExtraInfoJSON.isEmpty()) {
            finalCustomExtraInfoJSON = null;
        }

        // These final copies exist because finalCustomName and finalCustomLogLevel are reassigned
        // above, and the anonymous map initializer below can only capture effectively final
        // variables.
        final String finalCustomName1 = finalCustomName;
        final String finalCustomLogLevel1 = finalCustomLogLevel;
        final String finalCustomExtraInfoJsonStr = getExtraInfoJson(finalCustomExtraInfoJSON);
        OtelTracer.startRootSpan(finalCustomName, new HashMap<String,Object>(){{

            put("timestamp", ClockSync.correctedTimeMillis());
            put("event_type", "custom");
            put("custom.name", finalCustomName1);
            put("custom.snapshots", snapshots);
            put("custom.parent_type", "log");
            put("custom.type", "log");
            put("custom.log_level", finalCustomLogLevel1);
            put("custom.log_content", logContent);
            put("properties", finalCustomExtraInfoJsonStr);
        }});
    }

    /**
     * Returns the compact JSON text of the map. It returns null when Utils.mapToJson yields null,
     * and also when mapToJson throws a JSONException, which is logged rather than rethrown.
     */
    public static String getExtraInfoJson(Map<String, Object> finalCustomExtraInfoJSON) {
        try {
            JSONObject extraJsonObject = Utils.mapToJson(finalCustomExtraInfoJSON);
            if (extraJsonObject == null) {
                return null;
            }
            return extraJsonObject.toString();
        } catch (JSONException e) {
            RumLogger.error(logTag, "getFinalCustomExtraInfoString JSONException " + e.getMessage());

        }
        return null;
    }

    /**
     * Records an app-reported exception when CustomCrashCapture is enabled. exceptionType fills
     * the span name, exception.message and exception.caused_by, while key goes into
     * exception.stack.
     */
    public static void recordCustomException(String exceptionName, String exceptionType, String key) {
        if (!CustomCrashCapture.getEnabled()) {
            return;
        }
        OtelTracer.startRootSpan(exceptionType, new HashMap<String, Object>(){{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("event_type", "exception");
            put("custom.type", "exception");
            put("exception.escaped", false);
            put("exception.type", "custom");
            put("exception.name", exceptionName);
            put("exception.message", exceptionType);
            put("exception.caused_by", exceptionType);
            put("exception.stack", key);
        }});
    }

    /**
     * Records a Flutter crash with subtype "flutter". causedBy fills both exception.message and
     * exception.caused_by.
     */
    public static void recordFlutterCrash(String exceptionName, String causedBy, String stacktrace) {
        OtelTracer.startRootSpan(exceptionName, new HashMap<String, Object>() {
            {
                put("timestamp", ClockSync.correctedTimeMillis());
                put("event_type", "exception");
                put("exception.escaped", false);
                put("exception.type", "crash");
                put("exception.subtype", "flutter");
                put("exception.name", exceptionName);
                put("exception.message", causedBy);
                put("exception.caused_by", causedBy);
                put("exception.stack", stacktrace);
            }
        });
    }

}
