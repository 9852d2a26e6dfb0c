/*
 * Adds nothing to DataPipeline and passes the config and tracer to its parent, giving WebView
 * capture its own pipeline type.
 */
package com.tordenix.rum.android.sdk.webview6;

import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

public class WebViewCapturePipeline extends DataPipeline {

    public WebViewCapturePipeline(SdkConfig rumConfig, OtelTracer exporter) {
        super(rumConfig, exporter);
    }

}
