/*
 * Returns the text after the colon on the first line of /proc/cpuinfo that starts with Hardware or
 * model name. It falls back to Build.HARDWARE when no such line exists or the file can't be read.
 */
package com.tordenix.rum.android.sdk.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU 描述: /proc/cpuinfo 中的 Hardware / model name, 读不到时为 Build.HARDWARE
 */
public class RuntimeInfo {

    public static String getCpuDescription() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    // A matching line with no colon has indexOf -1, so substring(0) returns the
                    // whole line, trimmed.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (Throwable ignored) {
        }
        return Build.HARDWARE;
    }
}
