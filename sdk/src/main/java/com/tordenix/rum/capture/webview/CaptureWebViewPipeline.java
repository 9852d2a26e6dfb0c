/*
 * WebView capture pipeline that passes its options and OTel instance to BaseCapturePipeline and
 * adds no behaviour of its own.
 */
package com.tordenix.rum.capture.webview;

import com.tordenix.rum.capture.core.BaseCapturePipeline;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.otel.AlibabaCloudOTel;

public class CaptureWebViewPipeline extends BaseCapturePipeline {
  public CaptureWebViewPipeline(Options options, AlibabaCloudOTel otel) {
    super(options, otel);
  }
}
