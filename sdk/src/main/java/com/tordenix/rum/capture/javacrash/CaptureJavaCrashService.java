/*
 * Registers Java crash capture under the name java_crash and type crash. The factory builds a
 * service whose base class receives a new crash pipeline. Install and uninstall just start and
 * stop that pipeline, with verbose logs around each call.
 */
package com.tordenix.rum.capture.javacrash;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

public class CaptureJavaCrashService extends BaseCaptureService {

  private static final String TAG = "CaptureCrashService";

  public static CaptureJavaCrashService newInstance(Options options, AlibabaCloudOTel otel) {
    return new CaptureJavaCrashService(options, otel);
  }

  private final CaptureJavaCrashPipeline captureJavaCrashPipeline;

  private CaptureJavaCrashService(Options options, AlibabaCloudOTel otel) {
    super(options, otel, new CaptureJavaCrashPipeline(options, otel));
    // Keeps a typed reference to the pipeline handed to the super constructor, so start and stop
    // can be called without casting each time.
    this.captureJavaCrashPipeline = (CaptureJavaCrashPipeline) pipeline;
  }

  @Override
  public String captureName() {
    return "java_crash";
  }

  @Override
  public String captureType() {
    return "crash";
  }

  @Override
  public void onInstall(CaptureConfig config) {
    Logger.verbose(TAG, "start install");

    // Starting installs the pipeline as the process-wide default uncaught exception handler.
    captureJavaCrashPipeline.start();

    Logger.verbose(TAG, "end install");
  }

  @Override
  public void onUninstall(CaptureConfig config) {
    Logger.verbose(TAG, "start uninstall");

    // Stopping only disables recording. The handler stays registered and still forwards crashes to
    // the previous handler.
    captureJavaCrashPipeline.stop();

    Logger.verbose(TAG, "end uninstall");
  }
}
