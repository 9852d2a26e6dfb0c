package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.capture.BasePipeline;
import com.tordenix.rum.android.sdk.config.CaptureConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

public class OkHttp3CapturePipeline extends BasePipeline {
    public OkHttp3CapturePipeline(CaptureConfig captureConfig, OtelTracer otelTracer) {
        super(captureConfig, otelTracer);
    }
}
