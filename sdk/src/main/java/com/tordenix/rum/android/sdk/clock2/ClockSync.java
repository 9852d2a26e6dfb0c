/*
 * Keeps a server-time calibration in two shared static fields and turns it into a corrected
 * wall-clock reading, falling back to the device clock while no calibration exists.
 */
package com.tordenix.rum.android.sdk.clock2;

import android.os.SystemClock;

public class ClockSync {

    public static long serverTimeMicros = 0;
    public static long bootElapsedNanos = 0;

    public static void calibrate(long millis) {
        serverTimeMicros =  millis * 1000;
        bootElapsedNanos = SystemClock.elapsedRealtime() * 1000000;
    }

    public static long monotonicNanos() {
        return System.nanoTime();
    }

    public static long correctedTimeMillis() {
        // Zero means uncalibrated, so calibrate(0) also keeps the device-clock fallback.
        if (serverTimeMicros == 0) {
            return System.currentTimeMillis();
        }

        long delta = SystemClock.elapsedRealtime() * 1000000 - bootElapsedNanos;
        return  (delta + serverTimeMicros) / 1000000;
    }

}
