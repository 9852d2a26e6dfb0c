/*
 * Capture pipeline for OkHttp3 requests that adds no behavior and hands its options and telemetry
 * object to the base pipeline.
 */
package com.tordenix.rum.capture.resource.okhttp3;

import com.tordenix.rum.capture.core.BaseCapturePipeline;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.otel.AlibabaCloudOTel;

public class CaptureOkHttp3Pipeline extends BaseCapturePipeline {

    public CaptureOkHttp3Pipeline(Options options, AlibabaCloudOTel otel) {
        super(options, otel);
    }
}
