/*
 * Holds one immutable sample: a millisecond timestamp with system and process memory usage
 * percentages, exposed both as public final fields and through getters.
 */
package com.tordenix.rum.core.model.perf;

public class MemoryCollectionData {

    public final long timeStampMilis;
    public final double systemMemoryUsagePercentage;
    public final double processMemoryUsagePercentage;

    /**
     * Values are stored unchecked, so a negative or over-100 figure passes through unchanged.
     */
    public MemoryCollectionData(long timeStampMilis, double systemMemoryUsagePercentage, double processMemoryUsagePercentage) {
        this.timeStampMilis = timeStampMilis;
        this.systemMemoryUsagePercentage = systemMemoryUsagePercentage;
        this.processMemoryUsagePercentage = processMemoryUsagePercentage;
    }

    public long getTimeStampMilis() {
        return timeStampMilis;
    }

    public double getSystemMemoryUsagePercentage() {
        return systemMemoryUsagePercentage;
    }

    public double getProcessMemoryUsagePercentage() {
        return processMemoryUsagePercentage;
    }
}
