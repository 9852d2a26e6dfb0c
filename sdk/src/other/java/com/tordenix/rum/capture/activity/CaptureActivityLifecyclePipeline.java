/*
 * Hands the activity lifecycle capture's options and telemetry object unchanged to the shared base
 * pipeline.
 */
package com.tordenix.rum.capture.activity;

import com.tordenix.rum.capture.core.BaseCapturePipeline;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.otel.AlibabaCloudOTel;

public class CaptureActivityLifecyclePipeline extends BaseCapturePipeline {
  public CaptureActivityLifecyclePipeline(Options options, AlibabaCloudOTel otel) {
    super(options, otel);
  }
}
