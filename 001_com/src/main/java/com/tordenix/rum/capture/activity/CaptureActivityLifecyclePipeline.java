package com.tordenix.rum.capture.activity;

import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OTelExporter;

public class CaptureActivityLifecyclePipeline extends DataPipeline {
    public CaptureActivityLifecyclePipeline(SdkConfig settings, OTelExporter oTelExporter) {
        super(settings, oTelExporter);
    }
}
