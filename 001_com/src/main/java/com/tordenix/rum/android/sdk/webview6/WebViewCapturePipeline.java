package com.tordenix.rum.android.sdk.webview6;

import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OTelExporter;

public class WebViewCapturePipeline extends DataPipeline {

    public WebViewCapturePipeline(SdkConfig rumConfig, OTelExporter exporter) {
        super(rumConfig, exporter);
    }

}
