/*
 * Runs the registered collectors on a background timer and publishes each round's result.
 * onInstall starts a daemon Timer that first calls prepare on every collector. From 100 ms onward
 * it calls collect on all of them into a fresh SpanHolder every 30 seconds, and stores the filled
 * holder in latestSnapshot and ComponentHolder.component. onUninstall cancels the timer and clears
 * latestSnapshot. All access to the timer is guarded by lock, and a later install builds a new
 * Timer because a cancelled one cannot be reused.
 */
package com.tordenix.rum.android.sdk.perf;

import com.tordenix.rum.android.sdk.holder.ComponentHolder;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.ConfigCallback;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.timing.SpanHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 性能采集（CPU 等）
 */
public class PerformanceCapture extends BaseCaptureService {
    public static final String TAG = "PerformanceCapture";

    /**
     * 初始化延时
     */
    public static final long INITIAL_DELAY_MS = 100L;

    /**
     * 频率
     */
    public static final long PERIOD_MS = 30 * 1000;

    public static PerformanceCapture instance;

    /**
     * Filled in the constructor with a CPU collector and an empty one; both timer tasks walk it in
     * this order.
     */
    public final List<ConfigCallback> collectors = new ArrayList<>();

    public PerformanceCapture(SdkConfig settings, OtelTracer spanBuilder) {
        super(settings,spanBuilder);

        this.collectors.add(new CpuCollector());
        this.collectors.add(new NoOpCollector());
    }

    public static  PerformanceCapture create(SdkConfig settings, OtelTracer spanBuilder) {
        return new PerformanceCapture(settings, spanBuilder);
    }

    public final Object lock = new Object();

    /**
     * 定时器，setInterval
     */
    public volatile Timer timer = null;

    @Override
    public String captureName() {
        return "perf";
    }

    @Override
    public String captureType() {
        return "perf";
    }

    /**
     * 安装
     */
    @Override
    public void onInstall(CaptureConfig config) {
        RumLogger.verbose(TAG, "start install");

        startTimers();

        RumLogger.verbose(TAG, "end install");
    }

    /**
     * 卸载
     */
    @Override
    public void onUninstall(CaptureConfig config) {
        RumLogger.verbose(TAG, "start uninstall");

        //stop timers
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        // reset properties
        latestSnapshot = null;

        RumLogger.verbose(TAG, "end uninstall");
    }

    /**
     * 轮询
     */
    public final void startTimers() {
        if (collectors.isEmpty()) {
            RumLogger.warning(TAG, "Performance collector is empty.");
            return;
        }

        //定时器，
        synchronized (lock) {
            // onUninstall sets a cancelled timer to null, so this creates a fresh daemon timer; a
            // second call while a timer exists adds another pair of tasks to it.
            if (timer == null) {
                timer = new Timer(true);
            }

            //用于初始化的调用
            TimerTask initialTask = new TimerTask() {
                @Override
                public void run() {
                    // initial callback
                    for (ConfigCallback collector : collectors) {
                        collector.prepare();
                    }
                }
            };

            //定时的调用（会等待执行完成后再进行setInterval，）
            TimerTask repeatTask = new TimerTask() {
                @Override
                public void run() {
                    // protection logic
                    long now = System.currentTimeMillis();
                    // Skips a run that starts within 10 ms of the previous one and leaves the
                    // earlier snapshot in place.
                    if (now - lastCollectTime < 10) {
                        return;
                    }
                    // collect performance
                    lastCollectTime = now;
                    SpanHolder snapshot = new SpanHolder();
                    for (ConfigCallback collector : collectors) {
                        collector.collect(snapshot);
                    }

                    // 设置部件
                    latestSnapshot = snapshot;
                    ComponentHolder.component = snapshot;
                }
            };

            //执行频率
            timer.schedule(initialTask, 0);
            // Both tasks share one Timer thread, which runs them one at a time, so prepare
            // finishes before the first collect even if it takes longer than 100 ms; with
            // schedule, each later run is timed from the actual start of the previous one.
            timer.schedule(repeatTask, INITIAL_DELAY_MS, PERIOD_MS);

        }
    }

    /**
     * 最后一次执行时间
     */
    public volatile long lastCollectTime = 0;

    /**
     * 获取最新的
     */
    public volatile SpanHolder latestSnapshot;

    public SpanHolder getLatestSnapshot() {
        return latestSnapshot;
    }
}
