/*
 * Supplies the capture pipeline for HttpURLConnection capture, passing options and the telemetry
 * object straight to BaseCapturePipeline and adding no behavior of its own.
 */
package com.tordenix.rum.capture.resource.httpurlconnection;

import com.tordenix.rum.capture.core.BaseCapturePipeline;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.otel.AlibabaCloudOTel;

public class CaptureURLConnectionPipeline extends BaseCapturePipeline {
    public CaptureURLConnectionPipeline(Options options, AlibabaCloudOTel alibabaCloudOTel) {
        super(options, alibabaCloudOTel);
    }
}
