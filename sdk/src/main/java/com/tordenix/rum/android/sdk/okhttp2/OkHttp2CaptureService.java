/*
 * Registers OkHttp 2 network capture as a capture service and attaches OkHttp2ResourceInterceptor
 * to clients before their calls. create builds the pipeline and service together. onInstall
 * publishes the service through the static instance field, which the interceptor reads on each
 * request, and onUninstall clears it. newTracedCall delegates to callWithInterceptor. That method
 * adds the interceptor only when the client's list has none, then returns client.newCall.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.context.RumContext;
import com.tordenix.rum.android.sdk.filter.DefaultResourceUrlFilter;
import com.tordenix.rum.android.sdk.logging.RumLogger;
import com.tordenix.rum.android.sdk.manager.CaptureManager;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.List;

public class OkHttp2CaptureService extends CaptureService {
  public static final String serviceName = "CaptureOkHttp2Service";
  /**
   * Set only by onInstall and cleared by onUninstall; while null, the interceptor passes requests
   * through without recording them.
   */
  public static OkHttp2CaptureService instance = null;
  public final OkHttp2CapturePipeline pipeline;

  public static OkHttp2CaptureService create(RumContext context, OtelManager otelManager) {
    OkHttp2CapturePipeline pipeline = new OkHttp2CapturePipeline(context, otelManager);
    return new OkHttp2CaptureService(context, otelManager, pipeline);
  }

  public static OkHttp2CaptureService getInstance() {
    return instance;
  }

  public OkHttp2CaptureService(
      RumContext context, OtelManager otelManager, ICapturePipeline<?> pipeline) {
    super(context, otelManager, pipeline);
    // The cast throws ClassCastException for a pipeline of another type; create always passes an
    // OkHttp2CapturePipeline.
    this.pipeline = (OkHttp2CapturePipeline) pipeline;
  }

  /**
   * The method is static synchronized, so two callers cannot both find no interceptor and both add
   * one. It changes the client's own list, so the interceptor stays for all later calls on that
   * client.
   */
  public static synchronized Call callWithInterceptor(OkHttpClient client, Request originRequest) {
    boolean interceptorAdded = false;
    List<Interceptor> interceptors = client.interceptors();
    for (Interceptor interceptor : interceptors) {
      if (interceptor instanceof OkHttp2ResourceInterceptor) {
        interceptorAdded = true;
        break;
      }
    }
    if (!interceptorAdded) {
      // Index 0 places it ahead of interceptors already on the client.
      client.interceptors().add(0, new OkHttp2ResourceInterceptor(new DefaultResourceUrlFilter(RumContext.getConfig())));
    } else {
      RumLogger.debug(serviceName, "Skip OkHttp2ResourceInterceptor setting");
    }
    return client.newCall(originRequest);
  }

  public static Call newTracedCall(OkHttpClient client, Request originRequest) {
    return callWithInterceptor(client, originRequest);
  }

  @Override
  public String captureName() {
    return "okhttp2";
  }

  @Override
  public String captureType() {
    return "network";
  }

  @Override
  public void onInstall(CaptureManager captureManager) {
    instance = this;
  }

  @Override
  public void onUninstall(CaptureManager captureManager) {
    instance = null;
  }
}
