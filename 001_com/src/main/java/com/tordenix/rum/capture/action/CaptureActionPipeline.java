package com.tordenix.rum.capture.action;

import com.tordenix.rum.android.sdk.app.AppInfoProvider;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OTelExporter;
import com.tordenix.rum.android.sdk.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 捕获action
 */
public class CaptureActionPipeline extends DataPipeline {
    public static final String TAG = "CaptureActionPipeline";

    public CaptureActionPipeline(SdkConfig config, OTelExporter exporter) {
        super(config, exporter);
    }

    public void captureAction(String actionName, String actionType) {
        recordAction(actionName, actionType);
    }

    public void captureActionWithAttributes(String actionName, String actionType, Map<String, Object> attributes) {
        if (!isCaptureEnabled()) {
            RumLogger.debug(TAG, "Action capture is disabled, skip gesture action: %s", actionType);
            return;
        }

        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("timestamp", ClockSync.correctedTimeMillis());
        attrs.put("session.id", SessionManager.sessionId);
        attrs.put("action.type", actionType);
        attrs.put("action.name", actionName);
        attrs.put("view.id", AppInfoProvider.viewId);
        attrs.put("view.name", AppInfoProvider.viewName);
        attrs.put("action.is_custom", Boolean.FALSE);
        attrs.put("event_type", "action");

        if (attributes != null && !attributes.isEmpty()) {
            attrs.putAll(attributes);
        }

        OTelExporter.newEventWithDefaults(actionName, attrs);
        RumLogger.debug(TAG, "Recorded gesture action: %s (%s)", actionName, actionType);
    }

    public void captureTimedAction(String actionType, long eventTime, long downTime, Map<String, Object> attributes) {
        if (!isCaptureEnabled()) {
            RumLogger.debug(TAG, "Action capture is disabled, skip gesture action: %s", actionType);
            return;
        }

        long duration = (ClockSync.monotonicNanos() - downTime) / 1000000;

        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("timestamp", eventTime);
        attrs.put("session.id", SessionManager.sessionId);
        attrs.put("action.type", actionType);
        attrs.put("action.name", actionType);
        attrs.put("action.duration", duration);
        attrs.put("action.is_custom", Boolean.FALSE);
        attrs.put("event_type", "action");

        if (attributes != null && !attributes.isEmpty()) {
            attrs.putAll(attributes);
        }

        if (!attrs.containsKey("view.id")) {
            attrs.put("view.id", AppInfoProvider.viewId);
        }
        if (!attrs.containsKey("view.name")) {
            attrs.put("view.name", AppInfoProvider.viewName);
        }

        OTelExporter.newEventWithDefaults(actionType, attrs);
        RumLogger.debug(TAG, "Recorded gesture action: %s (%s), duration: %d ms", actionType, actionType, duration);
    }

    public final void recordAction(final String actionName, final String actionType) {
        OTelExporter.newEventWithDefaults(actionName, new LinkedHashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("action.type", actionType);
            put("action.name", actionName);
            put("view.id", AppInfoProvider.getViewId());
            put("view.name", AppInfoProvider.getViewName());
            put("action.is_custom", Boolean.FALSE);
            put("event_type", "action");
        }});
    }

    public final boolean isCaptureEnabled() {
        BaseCaptureService service = CaptureActionService.instance;
        if (service == null) {
            RumLogger.debug(TAG, "CaptureActionService not available");
            return false;
        }
        return service.isEnabled();
    }
}
