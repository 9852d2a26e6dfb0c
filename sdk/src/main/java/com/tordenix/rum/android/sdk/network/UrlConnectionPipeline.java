/*
 * A DataPipeline subclass that adds nothing of its own; it gives the URLConnection capture service
 * the pipeline type its constructor casts to.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

public class UrlConnectionPipeline extends DataPipeline {
    public UrlConnectionPipeline(SdkConfig config, OtelTracer exporter) {
        super(config, exporter);
    }
}
