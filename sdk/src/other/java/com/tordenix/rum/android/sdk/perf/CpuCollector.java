/*
 * Measures this process's CPU use as a percentage of total processor capacity between two calls.
 * prepare reads the clock-tick rate and processor count from sysconf and takes a first reading.
 * Each collect then reads /proc/self/stat and converts the summed tick counts to nanoseconds. It
 * divides the CPU-time delta by the elapsed-realtime delta and by the processor count, and writes
 * a TimeSample into the given holder. Without a prior prepare, the rate and count keep their
 * defaults of 1, and the first delta is measured from zero.
 */
package com.tordenix.rum.android.sdk.perf;

import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import com.tordenix.rum.android.sdk.util.FileUtils;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.core.PerfCollector;
import com.tordenix.rum.android.sdk.w0.TimeSample;
import com.tordenix.rum.android.sdk.w0.TimeSpanHolder;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class CpuCollector implements PerfCollector {
    public long lastElapsedNanos = 0L;
    /**
     * Despite its name, this holds the last value from readCpuTime, which is already converted to
     * nanoseconds rather than raw ticks.
     */
    public long lastCpuTicks = 0L;
    public long processorCount = 1L;
    public long clockTicksPerSecond = 1L;
    public final long nanosPerSecond = 1000L * 1000 * 1000;
    /**
     * Computed at construction with the default rate of 1, giving one second per tick, and
     * recomputed in prepare; a rate of 100 gives 10,000,000 ns per tick.
     */
    public double nanosPerTick = (double)nanosPerSecond / clockTicksPerSecond;
    public final String TAG = "CpuCollector";
    @NotNull
    public final File statFile = new File("/proc/self/stat");
    @NotNull
    public final Pattern whitespacePattern = Pattern.compile("[\n\t\r ]");

    @Override
    public void prepare() {
        clockTicksPerSecond = Os.sysconf(OsConstants._SC_CLK_TCK);
        processorCount = Os.sysconf(OsConstants._SC_NPROCESSORS_CONF);
        nanosPerTick = (double)nanosPerSecond / clockTicksPerSecond;
        lastElapsedNanos = SystemClock.elapsedRealtimeNanos();
        lastCpuTicks = readCpuTime();
    }

    @Override
    public void collect(TimeSpanHolder timeSpans) {
        long nowElapsedNano = SystemClock.elapsedRealtimeNanos();
        long deltaElapsedNano = nowElapsedNano - lastElapsedNanos;
        lastElapsedNanos = nowElapsedNano;

        // Readings are cumulative totals since the process started, so only the difference from
        // the previous call matters.
        long nowCPUTime = readCpuTime();
        long deltaCPUTime = nowCPUTime - lastCpuTicks;
        lastCpuTicks = nowCPUTime;

        double value = 0.0;
        // Example: 500,000,000 ns of CPU over 1,000,000,000 ns of wall time on 4 processors gives
        // 0.5 / 4 * 100 = 12.5 percent.
        double cpu = ((double)deltaCPUTime / (double)deltaElapsedNano) / (double)processorCount * 100.0;
        timeSpans.setSpan(new TimeSample(System.currentTimeMillis(), value, cpu));
    }

    public final long readCpuTime() {
        String stat = null;
        try {
            //Reads a file from disk and returns the entire contents.
            stat = FileUtils.readFile(statFile);
        } catch (IOException e) {
            Logger.e(TAG, "Unable to read /proc/self/stat file. Disabling cpu collection. %s", e.getMessage());
        }

        // A failed read leaves stat null and returns 0, which collect stores as the new baseline
        // like any other reading.
        if (stat == null) {
            return 0L;
        }

        // Remove possible trailing and leading spaces.
        stat = stat.trim();

        String[] cpuStats = whitespacePattern.split(stat);

        try {
            // An example stat looks like: "2704 (HangDetector) S 169 128 0 0 0 1077936448 72928 0 0 0 1034 637 0 0 20 0 13 0 17453
            // 37339136 1024 4294967295 1 1 0 0 0 0 0 0 4612 4294967295 0 0 17 0 0 0 0 0 0 0"
            // We are interested in columns 14, 15, 16 and 17 (12 positions after the command) that represents the cpu times.
            // Use the cpu times to get the total time
            double cpuTime = Long.parseLong(cpuStats[13]) + Long.parseLong(cpuStats[14])
                    + Long.parseLong(cpuStats[15]) + Long.parseLong(cpuStats[16]);

            // Example from the sample line above: indices 13 to 16 hold 1034, 637, 0 and 0,
            // summing to 1671 ticks, which at 100 ticks per second becomes 16,710,000,000 ns.
            cpuTime *= nanosPerTick;

            return (long)cpuTime;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // A line that is too short or has non-numeric values falls through to return 0.
            Logger.e(TAG, "Error parsing /proc/self/stat file. %s", e.getMessage());
        }

        return 0L;
    }
}
