/*
 * Measures the process's CPU usage as a percentage of all configured cores between successive
 * calls. prepare reads the tick rate and core count from sysconf and records a baseline of CPU
 * time and elapsed time. Each collect takes new readings, divides the CPU-time delta by the
 * wall-time delta and the core count, and moves both baselines forward. CPU time comes from
 * readCpuTime, which parses /proc/self/stat and converts clock ticks to nanoseconds. prepare must
 * run first, or the baselines stay at zero and nanosPerTick treats one tick as a whole second.
 */
package com.tordenix.rum.android.sdk.perf;

import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import com.tordenix.rum.android.sdk.util.FileUtils;
import com.tordenix.rum.android.sdk.core.ConfigCallback;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.timing.SpanHolder;
import com.tordenix.rum.android.sdk.timing.TimedSpan;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * CPU 数据收集
 *
 */
public class CpuCollector implements ConfigCallback {

    /**
     * 纳秒为单位
     */
    public final long NANOS_PER_SECOND = 1000000000L;

    public long lastElapsedNanos = 0;

    public long lastCpuNanos = 0;

    public long cpuCount = 1;
    public long clockTicks = 1;

    /**
     * Recomputed in prepare once clockTicks is known; for example, 100 ticks per second gives
     * 10,000,000 ns per tick.
     */
    public double nanosPerTick = (double) NANOS_PER_SECOND / clockTicks;

    @Override
    public void prepare() {
        this.clockTicks = Os.sysconf(OsConstants._SC_CLK_TCK);
        this.cpuCount = Os.sysconf(OsConstants._SC_NPROCESSORS_CONF);
        this.nanosPerTick = (double) NANOS_PER_SECOND / clockTicks;
        this.lastCpuNanos = readCpuTime();
        this.lastElapsedNanos = SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public void collect(SpanHolder snapshot) {
        long nowNs = SystemClock.elapsedRealtimeNanos();
        long elapsedNanos = nowNs - lastElapsedNanos;
        lastElapsedNanos = nowNs;

        long currentCpuNanos = readCpuTime();
        long deltaCpuNanos = currentCpuNanos - lastCpuNanos;
        lastCpuNanos = currentCpuNanos;

        // CPU 使用率（百分比）
        double cpuRate = (double) deltaCpuNanos / elapsedNanos / cpuCount * 100.0;

        // 写入
        snapshot.setSpan(new TimedSpan(System.currentTimeMillis(), 0, cpuRate));
    }

    public final String TAG = "CpuCollector";

    public final long readCpuTime() {
        String cpuStatFile = null;
        try {
            cpuStatFile = FileUtils.readFileAsString(statFile);
        } catch (IOException exception) {
            RumLogger.warning(TAG, "Unable to read /proc/self/stat file." +
                    " Disabling cpu collection. %s", exception.getMessage());
        }

        // A failed read yields 0, and collect then stores that 0 as the new CPU baseline.
        if (cpuStatFile == null) {
            return 0L;
        }

        String trimmedStatFileContents = cpuStatFile.trim();
        String[] split = whitespacePattern.split(trimmedStatFileContents);

        try {
            // Sums the stat fields at zero-based indices 13 to 16, all counted in clock ticks,
            // then scales by nanosPerTick; for example, 250 ticks at 10,000,000 ns per tick gives
            // 2,500,000,000 ns.
            long userModeTicks = Long.parseLong(split[13]);
            long kernelModeTicks = Long.parseLong(split[14]);
            long waitingBlockedTicks = Long.parseLong(split[15]);
            long waitingTicks = Long.parseLong(split[16]);

            long totalCpuTicks = userModeTicks + kernelModeTicks + waitingBlockedTicks + waitingTicks;

            double totalCpuNs = totalCpuTicks * nanosPerTick;

            return (long) totalCpuNs;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            // A line with fewer than 17 fields, or a non-numeric field, lands here and also reads
            // as 0.
            RumLogger.warning(TAG, "Error parsing /proc/self/stat file. %s", exception.getMessage());
            return 0L;
        }
    }

    @NotNull
    public final File statFile = new File("/proc/self/stat");

    @NotNull
    public final Pattern whitespacePattern = Pattern.compile("[\n\t\r ]");
}
