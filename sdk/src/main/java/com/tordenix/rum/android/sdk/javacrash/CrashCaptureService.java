/*
 * Wraps a Java-crash pipeline in the base capture service, reporting the name java_crash and the
 * type crash. Install and uninstall are forwarded to the pipeline between verbose log lines.
 */
package com.tordenix.rum.android.sdk.javacrash;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.capture.javacrash.CaptureJavaCrashPipeline;

public class CrashCaptureService extends BaseCaptureService {
    public final static String TAG = "CaptureCrashService";
    public final CaptureJavaCrashPipeline javaCrashPipeline;

    public static CrashCaptureService create(SdkConfig config,OtelTracer oTelExporter) {
        return new CrashCaptureService(config,oTelExporter);
    }

    public CrashCaptureService(SdkConfig config,OtelTracer oTelExporter) {
        super(config,oTelExporter,new CaptureJavaCrashPipeline(config,oTelExporter));
        // Reads back the pipeline the superclass stored and casts it to the concrete type so
        // install and stopCapture can be called on it. The cast throws ClassCastException if that
        // field holds any other type.
        this.javaCrashPipeline = (CaptureJavaCrashPipeline) this.pipeline;
    }

    @Override
    public String captureName() {
        return "java_crash";
    }

    @Override
    public String captureType() {
        // Same value as CommonConstants.crashType.
        return "crash";
    }

    @Override
    public void onInstall(CaptureConfig config) {
        RumLogger.verbose(TAG, "start install");
        javaCrashPipeline.install();
        RumLogger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        RumLogger.verbose(TAG, "start uninstall");
        javaCrashPipeline.stopCapture();
        RumLogger.verbose(TAG, "end uninstall");
    }
}
