/*
 * Holds one immutable sample: a millisecond timestamp with system-wide and process CPU usage
 * percentages, exposed both as public final fields and through getters.
 */
package com.tordenix.rum.core.model.perf;

public class CpuCollectionData {

    public final long timeStampMilis;
    public final double systemCpuUsagePercentage;
    public final double processCpuUsagePercentage;

    /**
     * Values are stored as given with no range check, so the producer decides the percentage
     * scale.
     */
    public CpuCollectionData(long timeStampMilis, double systemCpuUsagePercentage, double processCpuUsagePercentage) {
        this.timeStampMilis = timeStampMilis;
        this.systemCpuUsagePercentage = systemCpuUsagePercentage;
        this.processCpuUsagePercentage = processCpuUsagePercentage;
    }

    public long getTimeStampMilis() {
        return timeStampMilis;
    }

    public double getSystemCpuUsagePercentage() {
        return systemCpuUsagePercentage;
    }

    public double getProcessCpuUsagePercentage() {
        return processCpuUsagePercentage;
    }
}
