/*
 * Turns user actions into root spans on OtelTracer. Each span carries a LinkedHashMap of
 * attributes: timestamp, action type and name, view id and name, is_custom false, and event_type
 * action. The two gesture entry points first check CaptureActionService and add the session id
 * plus caller attributes. captureAction goes straight to recordAction with no enablement check and
 * no session id. View id and name are read from ViewTracker's static state at call time.
 */
package com.tordenix.rum.capture.action;

import com.tordenix.rum.android.sdk.y0.ViewTracker;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.f1.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 捕获action
 */
public class CaptureActionPipeline extends DataPipeline {
    public static final String TAG = "CaptureActionPipeline";

    public CaptureActionPipeline(SdkConfig config, OtelTracer exporter) {
        super(config, exporter);
    }

    public void captureAction(String actionName, String actionType) {
        recordAction(actionName, actionType);
    }

    /**
     * Caller attributes are put after the defaults, so a caller key such as action.name or view.id
     * overrides the built-in value.
     */
    public void captureActionWithAttributes(String actionName, String actionType, Map<String, Object> attributes) {
        if (!isCaptureEnabled()) {
            RumLogger.debug(TAG, "Action capture is disabled, skip gesture action: %s", actionType);
            return;
        }

        Map<String, Object> attrs = new LinkedHashMap<>();
        // Corrected wall-clock milliseconds, unlike the caller-supplied eventTime used for timed
        // actions.
        attrs.put("timestamp", ClockSync.correctedTimeMillis());
        attrs.put("session.id", SessionManager.sessionId);
        attrs.put("action.type", actionType);
        attrs.put("action.name", actionName);
        attrs.put("view.id", ViewTracker.viewId);
        attrs.put("view.name", ViewTracker.viewName);
        attrs.put("action.is_custom", Boolean.FALSE);
        attrs.put("event_type", "action");

        if (attributes != null && !attributes.isEmpty()) {
            attrs.putAll(attributes);
        }

        OtelTracer.startRootSpan(actionName, attrs);
        RumLogger.debug(TAG, "Recorded gesture action: %s (%s)", actionName, actionType);
    }

    /**
     * downTime must be on the ClockSync.monotonicNanos scale. The duration is elapsed nanoseconds
     * divided by 1,000,000 with truncation; for example, now 5,250,000,000 and downTime
     * 5,000,000,000 give 250 ms. eventTime is stored exactly as given.
     */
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
        // The action name repeats the type, and the span below is named by the type too.
        attrs.put("action.name", actionType);
        attrs.put("action.duration", duration);
        attrs.put("action.is_custom", Boolean.FALSE);
        attrs.put("event_type", "action");

        if (attributes != null && !attributes.isEmpty()) {
            attrs.putAll(attributes);
        }

        // View fields are filled only when the caller did not supply them, instead of being set
        // first and overridden as in captureActionWithAttributes.
        if (!attrs.containsKey("view.id")) {
            attrs.put("view.id", ViewTracker.viewId);
        }
        if (!attrs.containsKey("view.name")) {
            attrs.put("view.name", ViewTracker.viewName);
        }

        OtelTracer.startRootSpan(actionType, attrs);
        RumLogger.debug(TAG, "Recorded gesture action: %s (%s), duration: %d ms", actionType, actionType, duration);
    }

    /**
     * Reads the view through ViewTracker's getters and adds neither the session id nor caller
     * attributes.
     */
    public final void recordAction(final String actionName, final String actionType) {
        OtelTracer.startRootSpan(actionName, new LinkedHashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("action.type", actionType);
            put("action.name", actionName);
            put("view.id", ViewTracker.getViewId());
            put("view.name", ViewTracker.getViewName());
            put("action.is_custom", Boolean.FALSE);
            put("event_type", "action");
        }});
    }

    /**
     * Capture stays off until CaptureActionService.instance is set; after that, the service's own
     * flag decides.
     */
    public final boolean isCaptureEnabled() {
        BaseCaptureService service = CaptureActionService.instance;
        if (service == null) {
            RumLogger.debug(TAG, "CaptureActionService not available");
            return false;
        }
        return service.isEnabled();
    }
}
