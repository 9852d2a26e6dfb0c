/*
 * Passes settings and tracer to DataPipeline unchanged; OkHttp2CaptureService.create builds one,
 * and that service's constructor casts its pipeline to this type.
 */
package com.tordenix.rum.android.sdk.z;

import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.core.SdkConfig;

public class OkHttp2Pipeline extends DataPipeline {
    public OkHttp2Pipeline(SdkConfig settings, OtelTracer otelTracer) {
        super(settings, otelTracer);
    }
}
