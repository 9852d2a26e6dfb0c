/*
 * Keeps one process-wide PerformanceCollectorData in a static field; getPerfData returns null
 * until setPerfData has been called, and the class cannot be instantiated.
 */
package com.tordenix.rum.core.perf;

import com.tordenix.rum.core.model.perf.PerformanceCollectorData;

/**
 * @class: PerfHelper
 * @desc: PerformanceCollectorData静态存取类
 */
public class PerfHelper {
    private static PerformanceCollectorData sPerfData;


    private PerfHelper() {
    }

    public static PerformanceCollectorData getPerfData() {
        return sPerfData;
    }

    public static void setPerfData(PerformanceCollectorData perfData) {
        PerfHelper.sPerfData = perfData;
    }

}
