/*
 * A watchdog thread that detects main-thread stalls. Each cycle it adds the sleep length to
 * elapsedTime, posts resetTask to the main looper if the counter was zero, then sleeps. Finding
 * the counter still nonzero on waking means the main thread has not run resetTask in that window.
 * A stall is reported once, until resetTask clears the flag. The report goes to the listener,
 * which by default logs it and starts a "Longtask" root span. The interceptor can defer a report
 * by returning a further wait, and an attached debugger suppresses it unless
 * setIgnoreDebugger(true) was used. elapsedTime and longtaskReported are shared between the
 * watchdog and the main thread.
 */
package com.tordenix.rum.capture.longtask;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.g.TextBuilders;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.longtask.LongtaskInfo;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.x0.ThreadUtils;
import com.tordenix.rum.core.model.thread.ThreadScopeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class LongtaskWatchDog extends Thread {
    /**
     * Default stall window in milliseconds.
     */
    public static final int defaultTimeout = 5000;
    public static final LongtaskListener defaultListener = new LongtaskListener() {
        @Override
        public void onLongtask(LongtaskInfo info) {
            Logger.error("Longtask", info.toString());
            try {
                reportLongtask(info);
            } catch (Throwable throwable) {
                Log.e("Longtask", throwable.getMessage(), throwable);
            }
        }
    };

    public static void reportLongtask(final LongtaskInfo longtaskInfo) {
        final Map<String, Object> attributes = new HashMap<String, Object>() {{
            put("timestamp", Clock.currentTimeMillis());
            put("event_type", "longTask");

            put("longtask.type", "main");
            put("longtask.message", "main");
            put("longtask.source", "EVENT");
            // The captured threads' stacks are serialized to JSON through ThreadUtils.
            put("longtask.stack", ThreadUtils.toJson(longtaskInfo.getThreadBeans()));
            put("longtask.snapshots", longtaskInfo.getSnapshots());
        }};

        OtelTracer.startRootSpan("Longtask", attributes);
    }

    public interface LongtaskListener {
        void onLongtask(LongtaskInfo longtaskInfo);
    }

    /**
     * Returning 0 means no extra wait, so a stall is reported as soon as it is seen.
     */
    public static final TimeoutInterceptor defaultInterceptor = new TimeoutInterceptor() {
        @Override
        public long intercept(long duration) {
            return 0L;
        }
    };

    public interface TimeoutInterceptor {
        long intercept(long blockDuration);
    }

    /**
     * The setters replace a null argument with the matching default.
     */
    public LongtaskListener longtaskListener = defaultListener;
    public TimeoutInterceptor interceptor = defaultInterceptor;

    public InterruptedListener interruptedListener = defaultInterruptedListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final int timeoutInterval;
    public ThreadScopeEnum threadScope = ThreadScopeEnum.ALL;
    public boolean ignoreDebugger = false;
    /**
     * Milliseconds of waiting the main thread has not yet acknowledged; zero means resetTask ran
     * after the last post.
     */
    public final AtomicLong elapsedTime = new AtomicLong(0L);
    /**
     * Volatile because the watchdog sets it and resetTask on the main thread clears it.
     */
    public volatile boolean longtaskReported = false;

    // Posted to the main thread; runs once the main looper is responsive again
    public final Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            elapsedTime.set(0L);
            longtaskReported = false;
        }
    };

    public LongtaskWatchDog() {
        this(defaultTimeout);
    }

    public LongtaskWatchDog(int timeoutMillis) {
        timeoutInterval = timeoutMillis;
    }

    public int getTimeoutInterval() {
        return timeoutInterval;
    }

    public LongtaskWatchDog setLongtaskListener(LongtaskListener longtaskListener) {
        if (longtaskListener == null) {
            this.longtaskListener = defaultListener;
        } else {
            this.longtaskListener = longtaskListener;
        }
        return this;
    }

    public LongtaskWatchDog setInterceptor(TimeoutInterceptor interceptor) {
        if (interceptor == null) {
            this.interceptor = defaultInterceptor;
        } else {
            this.interceptor = interceptor;
        }

        return this;
    }

    public LongtaskWatchDog setInterruptedListener(InterruptedListener interruptedListener) {
        if (interruptedListener == null) {
            this.interruptedListener = defaultInterruptedListener;
        } else {
            this.interruptedListener = interruptedListener;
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

        // Sleep length for the next cycle: timeoutInterval normally, or the interceptor's positive
        // return while a report is deferred.
        long translatedTimeout = timeoutInterval;

        while (!isInterrupted()) {
            // Posting only when the counter is zero keeps at most one resetTask pending; during a
            // stall the counter just grows, 5000 then 10000 with the default.
            final boolean needPost = elapsedTime.get() == 0;
            elapsedTime.addAndGet(translatedTimeout);

            if (needPost) {
                mainHandler.post(resetTask);
            }

            try {
                Thread.sleep(translatedTimeout);
            } catch (InterruptedException ex) {
                interruptedListener.onInterrupted(ex);
                // An interrupt during sleep notifies the listener and ends the thread.
                return;
            }

            // A nonzero counter after the sleep means resetTask has not run since it was posted.
            if (elapsedTime.get() != 0) {
                if (!longtaskReported) {
                    // Marking the stall as reported keeps the warning from repeating every cycle
                    // until the main thread recovers.
                    if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
                        Log.w("Longtask", "An LongTask was detected but ignored because the debugger is connected (you can prevent this with setIgnoreDebugger(true))");
                        longtaskReported = true;
                        continue;
                    }

                    // A positive return defers the report and becomes the next sleep. For example,
                    // returning 2000 at 5000 elapsed posts nothing, adds 2000, and asks again at
                    // 7000.
                    translatedTimeout = interceptor.intercept(elapsedTime.get());
                    if (translatedTimeout > 0) {
                        continue;
                    }

                    LongtaskInfo longtaskInfo;
                    // ONLY_MAIN captures just the main looper's thread; otherwise the watchdog
                    // thread is passed to the other LongtaskInfo constructor.
                    if (threadScope == ThreadScopeEnum.ONLY_MAIN) {
                        longtaskInfo = new LongtaskInfo(new Thread[]{Looper.getMainLooper().getThread()}, elapsedTime.get());
                    } else {
                        longtaskInfo = new LongtaskInfo(Thread.currentThread(), elapsedTime.get());
                    }

                    longtaskListener.onLongtask(longtaskInfo);

                    // Restores the normal interval in case the interceptor had changed it.
                    translatedTimeout = timeoutInterval;

                    longtaskReported = true;
                }
            }
        }
    }

    public interface InterruptedListener {
        void onInterrupted(InterruptedException e);
    }

    /**
     * Logs a warning with the exception message; the thread ends afterwards in either case.
     */
    public static final InterruptedListener defaultInterruptedListener = new InterruptedListener() {
        @Override
        public void onInterrupted(InterruptedException exception) {
            Logger.warn("LongtaskWatchdog", TextBuilders.newBuilder("Interrupted: ").append(exception.getMessage()).toString());
        }
    };
}
