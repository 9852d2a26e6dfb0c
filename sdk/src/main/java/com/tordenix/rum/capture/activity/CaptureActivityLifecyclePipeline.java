/*
 * Adds no behavior of its own: a DataPipeline built from the SDK settings and tracer for the
 * activity lifecycle capture service.
 */
package com.tordenix.rum.capture.activity;

import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

public class CaptureActivityLifecyclePipeline extends DataPipeline {
    public CaptureActivityLifecyclePipeline(SdkConfig settings, OtelTracer oTelExporter) {
        super(settings, oTelExporter);
    }
}
