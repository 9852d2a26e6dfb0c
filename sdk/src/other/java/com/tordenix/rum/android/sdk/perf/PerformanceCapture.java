/*
 * Runs the registered performance collectors periodically on a daemon Timer and publishes each
 * round's results. onInstall schedules two tasks on one timer. The first runs at once and calls
 * prepare on every collector. The second starts after 100 ms and repeats every 30 seconds; it
 * passes a fresh TimeSpanHolder to every collector's collect and stores it in snapshot and in
 * PerfStore.latestSnapshot. A Timer runs its tasks on a single thread, so prepare finishes before
 * the first collect. onUninstall cancels the timer under the lock and clears snapshot.
 */
package com.tordenix.rum.android.sdk.perf;

import com.tordenix.rum.android.sdk.store.PerfStore;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.capture.Capture;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.core.CaptureConfig;
import com.tordenix.rum.android.sdk.core.PerfCollector;
import com.tordenix.rum.android.sdk.install.InstallContext;
import com.tordenix.rum.android.sdk.w0.TimeSpanHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PerformanceCapture extends Capture {
    public static final String TAG = "PerformanceCapture";
    public static final long DELAY_MS = 100;
    public static final long PERIOD_MS = 30 * 1000;
    public static PerformanceCapture instance;

    public final List<PerfCollector> collectors;
    /**
     * Guards creation and cancellation of timer so that install and uninstall on different threads
     * do not race on it.
     */
    public final Object lock = new Object();
    public volatile Timer timer = null;
    public TimeSpanHolder snapshot;
    /**
     * Written only on the timer thread and used to drop a run that starts less than 10 ms after
     * the previous accepted one.
     */
    public long lastSampleTime = 0L;

    @Override
    public String captureName() {
        return "perf";
    }

    @Override
    public String captureType() {
        return "perf";
    }

    public TimeSpanHolder getSnapshot() {
        return snapshot;
    }

    public PerformanceCapture(CaptureConfig config, OtelTracer logTracer) {
        super(config, logTracer);
        // Collectors are called in list order, CpuCollector first, and all of them write into the
        // same holder.
        collectors = new ArrayList<>();
        collectors.add(new CpuCollector());
        collectors.add(new NoopCollector());
    }

    /**
     * Create performance capture instance，pass in OtelTracer
     */
    public static PerformanceCapture create(CaptureConfig config, OtelTracer logTracer) {
        return new PerformanceCapture(config, logTracer);
    }

    @Override
    public void onInstall(InstallContext context) {
        Logger.d(TAG, "start install");
        scheduleCollection();
        Logger.d(TAG, "end install");
    }

    @Override
    public void onUninstall(InstallContext context) {
        Logger.d(TAG, "start uninstall");
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        // Only the instance field is cleared; PerfStore.latestSnapshot keeps the last holder.
        snapshot = null;
        Logger.d(TAG, "end uninstall");
    }

    public final void scheduleCollection() {
        // Returns before creating a timer when there is nothing to collect, so install then
        // schedules no work.
        if (collectors.isEmpty()) {
            Logger.e(TAG, "Performance collector is empty.");
            return;
        }

        synchronized (lock) {
            if (this.timer == null) {
                // Passing true makes the timer thread a daemon, so it does not keep the process
                // alive.
                timer = new Timer(true);
            }

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    for (PerfCollector collector : collectors) {
                        collector.prepare();
                    }
                }
            }, 0L);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    long delta = now - lastSampleTime;
                    if (delta < 10) {
                        return;
                    }
                    lastSampleTime = now;
                    // Each round's holder is filled completely before it is assigned to snapshot
                    // and PerfStore.
                    TimeSpanHolder timeSpans = new TimeSpanHolder();
                    for (PerfCollector collector : collectors) {
                        collector.collect(timeSpans);
                    }
                    snapshot = timeSpans;
                    PerfStore.latestSnapshot = timeSpans;
                }
            }, DELAY_MS, PERIOD_MS);
        }
    }
}
