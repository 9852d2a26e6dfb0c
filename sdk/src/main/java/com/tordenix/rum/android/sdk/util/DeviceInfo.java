/*
 * Static helpers that report the processor count from the runtime and cpu0's maximum frequency
 * read from sysfs.
 */
package com.tordenix.rum.android.sdk.util;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU 核数与最高主频
 */
public class DeviceInfo {

    public static Integer getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * 最高主频 (MHz), 读不到时为 null
     */
    public static Double getProcessorFrequency() {
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            // The file holds kHz, so dividing by 1000 gives MHz, e.g. 2400000 becomes 2400.0. A
            // missing file, an empty read or a non-number returns null.
            return Double.parseDouble(reader.readLine().trim()) / 1000;
        } catch (Throwable e) {
            return null;
        }
    }
}
