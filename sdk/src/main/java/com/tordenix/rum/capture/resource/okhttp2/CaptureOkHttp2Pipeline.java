/*
 * Capture pipeline for OkHttp 2 that adds no behaviour of its own; its constructor passes the
 * options and OTel plugin to BaseCapturePipeline.
 */
package com.tordenix.rum.capture.resource.okhttp2;

import com.tordenix.rum.capture.core.BaseCapturePipeline;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.otel.AlibabaCloudOTel;

public class CaptureOkHttp2Pipeline extends BaseCapturePipeline {

    public CaptureOkHttp2Pipeline(Options options, AlibabaCloudOTel otel) {
        super(options, otel);
    }
}
