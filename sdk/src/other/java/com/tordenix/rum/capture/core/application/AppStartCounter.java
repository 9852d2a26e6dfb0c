/*
 * Process-wide singleton that reports app start durations as "app.start" spans. A cold start is
 * reported by codeStartUpload only when codeStart has stored a positive value and
 * markCodeStartTimeLine has set a positive timeline; the stored value is then cleared so it is
 * reported once. A hot start is reported directly from the values passed in. Both paths divide
 * nanoseconds by 1,000,000 to get milliseconds before building the span.
 */
package com.tordenix.rum.capture.core.application;

import com.tordenix.rum.core.utils.Utils;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;
import com.tordenix.rum.session.SessionManager;

import io.opentelemetry.api.trace.Span;

/**
 * 管理APP启动 Counter（冷启动和热启动）
 */
public class AppStartCounter {

    private static final String TAG = "AppStartCounter";

    private long codeStartTime = 0;
    private long codeStartTimeLine = 0;

    private AppStartCounter() {

    }

    /**
     * The holder class creates the instance on first call to get(), with class-loading
     * guaranteeing a single initialisation.
     */
    private static class SingletonHolder {
        private static final AppStartCounter INSTANCE = new AppStartCounter();
    }

    public static AppStartCounter get() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 标记当次代码app开始启动时间戳
     */
    public void markCodeStartTimeLine() {
        this.codeStartTimeLine = Utils.getAppStartTimeNs();
        Logger.debug(TAG, "markCodeStartTimeLine");
    }

    public long getMarkCodeTimeLine() {
        return this.codeStartTimeLine;
    }

    /**
     * 重置 CodeStartTimeline
     */
    public void resetCodeStartTimeline() {
        this.codeStartTimeLine = 0;
        Logger.debug(TAG, "resetCodeStartTimeline");
    }

    public void codeStart(long time) {
        this.codeStartTime = time;
        Logger.debugf(TAG, "codeStart: %d", time);
    }

    public void codeStartUpload() {
        if (this.codeStartTime <= 0) {
            return;
        }

        // 未标记启动时间线时不上报
        if (this.codeStartTimeLine <= 0) {
            return;
        }

        Logger.debugf(TAG, "codeStartUpload: %d", this.codeStartTime);
        // The stored value itself is the duration: 1,500,000,000 ns gives 1500 ms, and anything
        // under 1,000,000 gives 0.
        final long duration = this.codeStartTime / 1000 / 1000;
        this.startApplication("cold", duration, null);

        // Only the duration is cleared; the timeline stays until resetCodeStartTimeline.
        codeStartTime = 0;
    }

    public void hotStartUpload(long duration, long startTime) {
        if (duration <= 0 || startTime <= 0) {
            return;
        }

        Logger.debugf(TAG, "hotStartUpload: %d", duration);
        // For example 250,000,000 ns becomes 250 ms; the startTime argument is only checked to be
        // positive.
        final long durationMs = duration / 1000 / 1000;
        this.startApplication("hot", durationMs, null);
    }


    /**
     * The span is started and ended at once, so its own timing means nothing; the start kind and
     * duration travel as attributes along with the current session id.
     */
    public void startApplication(String type, Long durationMs, Boolean isFirstLaunch) {
        final String sessionId = SessionManager.getSessionId();

        final Span span = AlibabaCloudOTel.startSpan("app.start");

        AlibabaCloudOTel.addAttributes(span, "session.id", sessionId);
        AlibabaCloudOTel.addAttributes(span, "alr.event", "application");
        AlibabaCloudOTel.addAttributes(span, "start.type", type);
        AlibabaCloudOTel.addAttributes(span, "start.duration", durationMs);
        AlibabaCloudOTel.addCommonAttributes(span);

        AlibabaCloudOTel.endSpan(span);
    }

}
