/*
 * Ties the OkHttp3 capture to the shared DataPipeline; it passes its config and tracer to the base
 * constructor and adds nothing.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

public class OkHttp3CapturePipeline extends DataPipeline {
    public OkHttp3CapturePipeline(SdkConfig captureConfig, OtelTracer otelTracer) {
        super(captureConfig, otelTracer);
    }
}
