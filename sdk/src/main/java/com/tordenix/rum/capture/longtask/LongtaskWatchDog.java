/*
 * Watches for stalls on the main thread. This background thread keeps a counter and posts a reset
 * task to the main looper. If the main thread has not run that task by the time the watchdog
 * wakes, the counter is still nonzero and a LongTaskRecord is handed to the listener. elapsedTime
 * and reported are shared with the main thread, and only resetTask clears them. The interceptor
 * can put off a report, and the default listener sends each record to OtelTracer through
 * reportLongtask.
 */
package com.tordenix.rum.capture.longtask;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.longtask.LongTaskRecord;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.thread.ThreadUtils;
import com.tordenix.rum.core.model.thread.ThreadScopeEnum;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class LongtaskWatchDog extends Thread {
    public static final int DEFAULT_TIMEOUT = 5000;
    /**
     * Logs the record and then reports it. Any throwable from reporting is caught and logged here,
     * so it cannot escape into the run() loop that calls the listener.
     */
    public static final LongtaskListener DEFAULT_LISTENER = new LongtaskListener() {
        @Override
        public void onLongtask(LongTaskRecord longTaskRecord) {
            RumLogger.error(TAG, longTaskRecord.toString());
            try {
                reportLongtask(longTaskRecord);
            } catch (Throwable throwable) {
                Log.e(TAG, throwable.getMessage(), throwable);
            }
        }
    };
    private static final String TAG = "Longtask";
    /**
     * Returning 0 means no extra wait, so run() reports as soon as it sees a stall.
     */
    public static final LongtaskInterceptor DEFAULT_INTERCEPTOR = new LongtaskInterceptor() {
        @Override
        public long intercept(long cost) {
            return 0L;
        }
    };

    public LongtaskListener listener = DEFAULT_LISTENER;
    public LongtaskInterceptor interceptor = DEFAULT_INTERCEPTOR;
    public static final InterruptedHandler DEFAULT_EXCEPTION_HANDLER = new InterruptedHandler() {

        @Override
        public void onInterrupted(InterruptedException e) {
            RumLogger.warning("LongtaskWatchdog", "Interrupted: " + e.getMessage());
        }
    };
    public InterruptedHandler exceptionHandler = DEFAULT_EXCEPTION_HANDLER;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final int timeoutInterval;
    public ThreadScopeEnum threadScope = ThreadScopeEnum.ALL;
    public boolean ignoreDebugger = false;

    /**
     * Milliseconds of waiting added since the main thread last ran resetTask. The watchdog writes
     * it and the main thread clears it.
     */
    public final AtomicLong elapsedTime = new AtomicLong(0L);
    /**
     * Set once a stall has been reported, or skipped because of a debugger, so the same stall is
     * not reported twice. Only resetTask clears it.
     */
    public volatile boolean reported = false;

    /**
     * Runs on the main thread, and the fact that it runs at all shows the main looper is not
     * blocked.
     */
    public final Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            elapsedTime.set(0L);
            reported = false;
        }
    };

    public LongtaskWatchDog() {
        this(DEFAULT_TIMEOUT);
    }

    /**
     * @param timeout detection interval (in ms)
     */
    public LongtaskWatchDog(int timeout) {
        this.timeoutInterval = timeout;
    }

    public int getTimeoutInterval() {
        return timeoutInterval;
    }


    public LongtaskWatchDog setListener(LongtaskListener listener) {
        if (listener == null) {
            this.listener = DEFAULT_LISTENER;
        } else {
            this.listener = listener;
        }
        return this;
    }

    public LongtaskWatchDog setInterceptor(LongtaskInterceptor interceptor) {
        if (interceptor == null) {
            this.interceptor = DEFAULT_INTERCEPTOR;
        } else {
            this.interceptor = interceptor;
        }
        return this;
    }

    public LongtaskWatchDog setExceptionHandler(InterruptedHandler handler) {
        if (handler == null) {
            this.exceptionHandler = DEFAULT_EXCEPTION_HANDLER;
        } else {
            this.exceptionHandler = handler;
        }
        return this;
    }

    public LongtaskWatchDog setIgnoreDebugger(boolean ignoreDebugger) {
        this.ignoreDebugger = ignoreDebugger;
        return this;
    }

    public ThreadScopeEnum getThreadScope() {
        return threadScope;
    }

    public LongtaskWatchDog setThreadScope(ThreadScopeEnum threadScope) {
        this.threadScope = threadScope;
        return this;
    }

    @Override
    public void run() {
        setName("RUM-Longtask-WatchDog");
        long interval = timeoutInterval;
        // With the 5000 ms default, elapsedTime goes from 0 to 5000, the reset is posted, and the
        // thread sleeps 5000 ms. If the main looper ran the reset in that time the counter is 0
        // and nothing happens; otherwise the main thread has been stuck for about 5 s and a report
        // follows.
        while (!isInterrupted()) {
            // A new reset is posted only after the previous one has run, so at most one reset is
            // queued at a time.
            boolean needPost = elapsedTime.get() == 0L;

            elapsedTime.addAndGet(interval);
            if (needPost) {
                mainHandler.post(resetTask);
            }

            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                exceptionHandler.onInterrupted(e);
                return;
            }

            if (elapsedTime.get() != 0L && !reported) {
                // Unless ignoreDebugger is set, a stall seen while a debugger is attached or
                // awaited is only logged and marked reported. The listener is not called for it.
                if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
                    Log.w(TAG, "An LongTask was detected but ignored because the debugger is connected (you can prevent this with setIgnoreDebugger(true))");
                    reported = true;
                    continue;
                }

                // A positive result is an extra wait in ms, and the loop then checks again with
                // the larger total. For example, 5000 becomes 7000 when 2000 is returned. A result
                // of 0 or less reports now.
                interval = interceptor.intercept(elapsedTime.get());
                if (interval > 0) {
                    continue;
                }

                LongTaskRecord longTaskRecord;
                if (threadScope== ThreadScopeEnum.ONLY_MAIN){
                    longTaskRecord = new LongTaskRecord(new Thread[]{Looper.getMainLooper().getThread()}, elapsedTime.get());
                } else {
                    longTaskRecord = new LongTaskRecord(Thread.currentThread(), elapsedTime.get());
                }
                listener.onLongtask(longTaskRecord);

                // After a report the interval goes back to normal. Until resetTask runs, later
                // rounds only keep adding to elapsedTime.
                interval = timeoutInterval;
                reported = true;
            }
        }
    }

    public interface LongtaskInterceptor {

        long intercept(long duration);
    }

    public interface LongtaskListener {

        /**
         * @param longTaskRecord record of the detected long task
         */
        void onLongtask(LongTaskRecord longTaskRecord);
    }

    /**
     * Builds the span attributes from the record. The thread beans go under longtask.stack as
     * JSON, the record's stack goes under longtask.snapshots, and the timestamp comes from
     * ClockSync.
     */
    public static void reportLongtask(LongTaskRecord longtaskInfo) {
        HashMap<String, Object> attributes = new HashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("event_type", "longTask");
            put("longtask.type", "main");
            put("longtask.message", "main");
            put("longtask.source", "EVENT");
            put("longtask.stack", ThreadUtils.toJsonString(longtaskInfo.getThreadBeans()));
            put("longtask.snapshots", longtaskInfo.getStack());
        }};
        OtelTracer.startRootSpan("Longtask", attributes);
    }

    public interface InterruptedHandler {
        void onInterrupted(InterruptedException e);
    }
}
