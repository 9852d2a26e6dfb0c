package com.tordenix.rum.android.sdk.z;

import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.j.BasePipeline;
import com.tordenix.rum.android.sdk.p0.CaptureConfig;

public class OkHttp2Pipeline extends BasePipeline {
    public OkHttp2Pipeline(CaptureConfig captureConfig, OtelTracer otelTracer) {
        super(captureConfig, otelTracer);
    }
}
