/*
 * Public entry points that turn app-supplied custom events, logs and crashes into single
 * OpenTelemetry spans. Each call starts a span, tags it with the current session id and its own
 * fields, adds the common attributes, and then ends it at once, so each span marks one record
 * rather than a timed operation. Events and logs are dropped while their capture service's flag is
 * off, but crashes have no such check.
 */
package com.tordenix.rum.capture.custom;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.otel.AlibabaCloudOTel;
import com.tordenix.rum.session.SessionManager;

import io.opentelemetry.api.trace.Span;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CustomSetting {

    private String TAG = "CustomSetting";

    /*这是一个API实例，注意这不是一个抓取类型，对应抓取而言它没有具备跨应用生命周期的服务。请勿尝试注册新的服务*/

    public static void setCustomEvent(@NotNull String customName, String customValue, String customGroup, String customSnapshots, Map<String, Object> customExtraInfo) {

        // This check comes first, so no session id is read and no span is started while custom
        // events are disabled.
        if (!CaptureCustomEventService.isCustomEnable()) {
            return;
        }
        String sessionId = SessionManager.getSessionId();

        // The span takes its name from customName, which is also stored as custom.name.
        Span span = AlibabaCloudOTel.startSpan(customName);
        AlibabaCloudOTel.addAttributes(span, "session.id", sessionId);
        AlibabaCloudOTel.addAttributes(span, "alr.event", "custom");
        AlibabaCloudOTel.addAttributes(span, "custom.name", customName);
        AlibabaCloudOTel.addAttributes(span, "custom.value", customValue);
        AlibabaCloudOTel.addAttributes(span, "custom.group", customGroup);
        AlibabaCloudOTel.addAttributes(span, "custom.snapshots", customSnapshots);
        // Events and logs share alr.event "custom"; this attribute is what tells them apart.
        AlibabaCloudOTel.addAttributes(span, "custom.parent_type", "event");
        // The extra info map is sent as one JSON string rather than as separate attributes.
        AlibabaCloudOTel.addAttributes(span, "custom.attributes", JSON.toJSONString(customExtraInfo));
        AlibabaCloudOTel.addCommonAttributes(span);
        AlibabaCloudOTel.endSpan(span);
    }


    public static void setCustomLog(@NotNull String customLogContent, String customName, String customLogLevel, String customSnapshots, Map<String, Object> customExtraInfo) {

        if (!CaptureCustomLogService.isCustomEnable()) {
            return;
        }
        String sessionId = SessionManager.getSessionId();

        // Here the log content names the span and is also kept in custom.log_content.
        Span span = AlibabaCloudOTel.startSpan(customLogContent);
        AlibabaCloudOTel.addAttributes(span, "session.id", sessionId);
        AlibabaCloudOTel.addAttributes(span, "alr.event", "custom");
        AlibabaCloudOTel.addAttributes(span, "custom.name", customName);
        AlibabaCloudOTel.addAttributes(span, "custom.snapshots", customSnapshots);
        AlibabaCloudOTel.addAttributes(span, "custom.parent_type", "log");
        AlibabaCloudOTel.addAttributes(span, "custom.log_level", customLogLevel);
        AlibabaCloudOTel.addAttributes(span, "custom.log_content", customLogContent);
        AlibabaCloudOTel.addAttributes(span, "custom.attributes", JSON.toJSONString(customExtraInfo));
        AlibabaCloudOTel.addCommonAttributes(span);
        AlibabaCloudOTel.endSpan(span);
    }





    /**
     * Reports a non-fatal crash: alr.event is "exception", exception.escaped is false, the
     * category is "custom", and the crash name is both the span name and exception.type. Unlike
     * the other two methods, it checks no capture flag, so it records crashes even after an
     * uninstall.
     */
    public static void setCustomCrash(String crashName, String crashMessage) {
        String sessionId = SessionManager.getSessionId();

        Span span = AlibabaCloudOTel.startSpan(crashName);
        AlibabaCloudOTel.addAttributes(span, "session.id", sessionId);
        AlibabaCloudOTel.addAttributes(span, "alr.event", "exception");
        AlibabaCloudOTel.addAttributes(span, "exception.escaped", false);
        AlibabaCloudOTel.addAttributes(span, "exception.category.type", "custom");
        AlibabaCloudOTel.addAttributes(span, "exception.type", crashName);
        AlibabaCloudOTel.addAttributes(span, "exception.message", crashMessage);
        AlibabaCloudOTel.addCommonAttributes(span);
        AlibabaCloudOTel.endSpan(span);
    }



}
