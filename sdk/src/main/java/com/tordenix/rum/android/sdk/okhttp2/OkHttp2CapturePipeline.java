/*
 * Passes the RumContext and OtelManager straight to CapturePipeline and adds nothing, giving
 * OkHttp 2 capture its own pipeline type.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import com.tordenix.rum.android.sdk.capture.CapturePipeline;
import com.tordenix.rum.android.sdk.context.RumContext;
import com.tordenix.rum.android.sdk.otel.OtelManager;

public class OkHttp2CapturePipeline extends CapturePipeline {

  public OkHttp2CapturePipeline(RumContext context, OtelManager otelManager) {
    super(context, otelManager);
  }
}
