/*
 * Performance collector contract: setUp prepares it, and collect writes its readings into the
 * given data.
 */
package com.tordenix.rum.core;

import com.tordenix.rum.core.model.perf.PerformanceCollectorData;

import org.jetbrains.annotations.NotNull;

public interface IPerformanceCollector {

    void setUp();

    void collect(@NotNull PerformanceCollectorData builder);


}
