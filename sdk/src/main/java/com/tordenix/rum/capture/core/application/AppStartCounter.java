/*
 * Holds process-wide start timings and reports cold and hot launches as app.start root spans.
 * Durations are divided by 1000 twice before sending, turning nanoseconds into milliseconds.
 * uploadColdStart reports only after setColdStartTime and markCodeStartTime have both stored
 * positive values.
 */
package com.tordenix.rum.capture.core.application;

import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.utils.Utils;

import java.util.HashMap;

public class AppStartCounter {
    public static final String TAG = "AppStartCounter";
    public long coldStartTime = 0;
    public long codeStartTime = 0;

    private AppStartCounter() {

    }

    public static AppStartCounter getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Holder class: INSTANCE is created when the holder class is first initialized, which happens
     * through getInstance.
     */
    public static class InstanceHolder {
        public static AppStartCounter getInstance() {
            return INSTANCE;
        }

        public static final AppStartCounter INSTANCE = new AppStartCounter();
    }

    public void markCodeStartTime() {
        // uploadColdStart uses this value only as a guard: it must be positive.
        codeStartTime = Utils.processStartTimeNanos();
        RumLogger.debug(TAG, "markCodeStartTimeLine");
    }

    public long getCodeStartTime() {
        return codeStartTime;
    }

    public void resetCodeStartTime() {
        codeStartTime = 0;
        RumLogger.debug(TAG, "resetCodeStartTimeline");
    }

    public void setColdStartTime(long coldStartTime) {
        this.coldStartTime = coldStartTime;
        RumLogger.debug(TAG, "coldStart: %d", coldStartTime);
    }

    /**
     * Example: a coldStartTime of 1250000000 becomes 1250 ms through integer division. Clearing
     * coldStartTime afterwards makes a second call do nothing, while codeStartTime is kept.
     */
    public void uploadColdStart() {
        if (coldStartTime > 0  && codeStartTime > 0) {
            RumLogger.debug(TAG, "coldStartUpload: %d", coldStartTime);
            reportAppStart("cold_launch", coldStartTime / 1000 / 1000, null);
            coldStartTime = 0;
        }
    }

    /**
     * hotStartTime is only checked to be positive; only hotStartDuration is converted, so
     * 480000000 becomes 480 ms.
     */
    public void uploadHotStart(long hotStartDuration, long hotStartTime) {
        if (hotStartDuration > 0L && hotStartTime > 0L) {
            RumLogger.debug(TAG, "hotStartUpload: %d", hotStartDuration);
            reportAppStart("hot_launch", hotStartDuration / 1000 / 1000, null);
        }
    }




    public void reportAppStart(String appStartType, Long appStartDuration, Boolean isFirstLaunch) {
        // The session id is read once, before the attribute map is built.
        String sessionId = SessionManager.sessionId;
        OtelTracer.startRootSpan("app.start", new HashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("session.id", sessionId);
            put("event_type", "application");
            put("application.state", appStartType);
            put("application.duration", appStartDuration);
        }});
    }
}
