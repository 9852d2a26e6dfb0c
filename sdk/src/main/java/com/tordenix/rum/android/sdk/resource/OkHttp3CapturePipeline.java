/*
 * Adds no behavior of its own: it passes the context and OtelManager straight to the
 * CapturePipeline constructor.
 */
package com.tordenix.rum.android.sdk.resource;

import com.tordenix.rum.android.sdk.capture.CapturePipeline;
import com.tordenix.rum.android.sdk.context.RumContext;
import com.tordenix.rum.android.sdk.otel.OtelManager;

public class OkHttp3CapturePipeline extends CapturePipeline {
    public OkHttp3CapturePipeline(RumContext rumContext, OtelManager otelManager) {
        super(rumContext, otelManager);
    }
}
