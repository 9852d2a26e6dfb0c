/*
 * Measures how long views take to load and how long app starts take. recordViewStart stores a
 * ClockSync.monotonicNanos timestamp for each view name, and recordViewEnd turns it into
 * milliseconds for ViewManager. The isForeground and isBackground flags, together with the shared
 * startTime, decide what gets reported. recordAppStart reports a cold start while AppStartCounter
 * holds a code start time, and otherwise reports a hot start measured from startTime.
 * onActivityStopped can report a hot start and then marks the app as background.
 * scheduleBackgroundCheck arranges a main-looper check 10 seconds later, which may set
 * isForeground back to true.
 */
package com.tordenix.rum.android.sdk.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.capture.core.application.AppStartCounter;
import com.tordenix.rum.capture.view.ViewManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * 生命周期管理类, 处理所有的生命周期逻辑
 */
public class LifeCycleTracer {

    public static final String TAG = "LifeCircleTraceCallback";

    /**
     * Starts true and is cleared by the first onActivityStopped. Only checkForeground sets it
     * again.
     */
    public AtomicBoolean isForeground = new AtomicBoolean(true);

    /**
     * Starts false and is set by onActivityStopped. Only scheduleBackgroundCheck clears it.
     */
    public AtomicBoolean isBackground = new AtomicBoolean(false);

    /**
     * Holds nanoseconds, with 0 meaning not yet set. onActivityStopped only reports a hot start
     * once this is above zero.
     */
    public long startTime = 0;

    // View启动时间
    public final ConcurrentHashMap<String, Long> viewStartTimes = new ConcurrentHashMap<>();

    public void onCreate(Context context) {

    }

    /**
     * A second start for the same view name overwrites the earlier timestamp.
     */
    public void recordViewStart(Context context, String viewName) {
        viewStartTimes.put(viewName, ClockSync.monotonicNanos());
        RumLogger.warning(TAG, "viewStart put key:" + viewName);
        // startTime is refreshed on each view start only while the app is not marked background.
        if (!isBackground.get()) {
            startTime = System.nanoTime();
        }
    }

    public void recordViewEnd(Context context, String viewName) {
        Long viewStartTime = viewStartTimes.get(viewName);
        if (viewStartTime != null) {
            RumLogger.warning(TAG, "viewStart get key:" + viewName);
            long endTime = ClockSync.monotonicNanos();
            // Converts nanoseconds to milliseconds with integer division, so any remainder is
            // dropped. For example, 250,900,000 ns becomes 250 ms.
            long duration = (endTime - viewStartTime) / 1000 / 1000;
            ViewManager.SingletonHolder.INSTANCE.recordLoadTime(viewName, duration);
            // Removing the entry means a repeated end for this view without a new start takes the
            // else branch.
            viewStartTimes.remove(viewName);
        } else {
            RumLogger.warning(TAG, "viewStart get key not exist:" + viewName);
            // An end with no matching start is still reported, with a load time of 0.
            ViewManager.SingletonHolder.INSTANCE.recordLoadTime(viewName, 0);
        }
    }

    public void reportViewTime(String viewName, long duration) {
        ViewManager.SingletonHolder.INSTANCE.recordLoadTime(viewName, duration);
    }

    public void refreshStartTime() {
        // startTime moves only when both flags are true at once, the same state in which
        // onActivityStopped reports a hot start.
        if (isForeground.get() && isBackground.get()) {
            startTime = ClockSync.monotonicNanos();
        }
    }

    public void recordAppStart(Context context) {
        AppStartCounter appStartCounter = AppStartCounter.InstanceHolder.getInstance();
        // Once the app is marked background, no start is reported at all.
        if (isBackground.get()) {
            return;
        }
        long createTime = ClockSync.monotonicNanos();
        long codeStartTime = appStartCounter.getCodeStartTime();
        // A positive code start time marks a cold start. For example, codeStartTime 1,000,000,000
        // and createTime 1,800,000,000 give a cold start of 800,000,000 ns.
        if (codeStartTime > 0) {
            // 冷启动
            appStartCounter.setColdStartTime(createTime - codeStartTime);
            appStartCounter.uploadColdStart();
            // Resetting the code start time makes later calls take the hot start branch.
            appStartCounter.resetCodeStartTime();
        } else {
            // 热启动
            appStartCounter.uploadHotStart(createTime - startTime, startTime);
        }
    }

    public void onActivityStopped(Context context) {
        if (isForeground.get()) {
            // A hot start is reported here only when both flags are true and startTime has been
            // set.
            if (isBackground.get() && startTime > 0) {
                long endTime = ClockSync.monotonicNanos();
                AppStartCounter appStartCounter = AppStartCounter.InstanceHolder.getInstance();
                appStartCounter.uploadHotStart(endTime - startTime, startTime);
            }
            // Clearing the flag stops this branch from running again until checkForeground sets it
            // true.
            isForeground.getAndSet(false);
        }
        if (!isBackground.get()) {
            isBackground.getAndSet(true);
        }
    }

    public void scheduleBackgroundCheck() {
        if (!Utils.isAppForeground()) {
            // Removing any pending message first keeps at most one check queued, so repeated calls
            // restart the 10-second wait.
            handler.removeMessages(MSG_BACKGROUND_CHECK);
            handler.sendEmptyMessageDelayed(MSG_BACKGROUND_CHECK, BACKGROUND_DELAY_MS);
            isBackground.getAndSet(false);
            RumLogger.warning(TAG, "Application not foreground all close");
        }
    }

    public final void checkForeground() {
        if (!Utils.isAppForeground()) {
            // Runs from the delayed handler message and sets the flag only if the app is still not
            // in the foreground when the message fires.
            isForeground.getAndSet(true);
        }
    }

    public static final int MSG_BACKGROUND_CHECK = 1;
    /**
     * The delay is in milliseconds and is passed to sendEmptyMessageDelayed.
     */
    public static final int BACKGROUND_DELAY_MS = 10000;
    /**
     * Bound to the main looper, so checkForeground always runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NotNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_BACKGROUND_CHECK) {
                checkForeground();
            }
        }
    };
}
