package com.tordenix.rum.capture.nativecrash;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.sampling.SamplingJudge;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.capture.Capture;
import com.tordenix.rum.android.sdk.config.CaptureConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.context.RumContext;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.TestOnly;
import org.json.JSONArray;

/**
 * Installs native crash capture and reports crashes found in the dump directory.
 */
public class CaptureNativeCrashService extends Capture {

  public static final String logTag = "CaptureNativeCrashService";

  public final Context appContext;
  public ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r);
    t.setUncaughtExceptionHandler((thread, throwable) -> {
      Logger.error(logTag, "Uncaught exception in native crash service");
    });
    return t;
  });

  public NativeCrashCallback callback = defaultCallback;

  public static CaptureNativeCrashService create(RumContext rumContext, OtelTracer otelTracer) {
    return new CaptureNativeCrashService(rumContext, otelTracer);
  }

  public CaptureNativeCrashService(RumContext rumContext, OtelTracer otelTracer) {
    super(rumContext, otelTracer);
    appContext = rumContext.getContext();
  }

  /**
   * MockTest only
   */
  @TestOnly
  public ExecutorService getExecutor() {
    return executor;
  }

  /**
   * MockTest only
   */
  @TestOnly
  public void setExecutor(ExecutorService executor) {
    if (executor != null) {
      this.executor = executor;
    }
  }

  /**
   * MockTest only
   */
  @TestOnly
  public void setCallback(NativeCrashCallback callback) {
    if (callback == null) {
      callback = defaultCallback;
    }
    this.callback = callback;
  }

  @TestOnly
  public Context getContext() {
    return appContext;
  }

  @Override
  public String captureName() {
    return "native_crash";
  }

  @Override
  public String captureType() {
    return "crash";
  }

  @Override
  public void onInstall(CaptureConfig captureConfig) {
    Logger.debug(logTag, "start install");
    try {
      executor.execute(() -> runInstall(captureConfig));
    } catch (Throwable throwable) {
      Logger.error(logTag, "Failed to schedule native crash install task: %s", throwable.getMessage());
    }

    Logger.debug(logTag, "end install");
  }

  @Override
  public void onUninstall(CaptureConfig captureConfig) {
    Logger.debug(logTag, "start uninstall");
    if (executor != null) {
      executor.shutdown();
    }
    Logger.debug(logTag, "end uninstall");
  }

  @Override
  public void onCaptureConfigChanged(CaptureConfig captureConfig) {
    super.onCaptureConfigChanged(captureConfig);
    saveModuleSampling(captureConfig);
  }

  private void runInstall(CaptureConfig captureConfig) {
    try {
      File breakpadDir = new File(appContext.getFilesDir(), RumContext.Holder.getInstance().getAppId() + "/crash");
      if (!breakpadDir.exists() && !createCrashDirectory(breakpadDir, 3)) {
        Logger.error(logTag, "Failed to create crash directory after max retries");
        return;
      }

      String dumpPath = breakpadDir.getAbsolutePath();
      callback.initBreakpad(dumpPath);

      saveModuleSampling(captureConfig);

      if (!handleCrashFiles(dumpPath, 3, 500L)) {
        Logger.error(logTag, "Failed to process native crash after max retries.");
      }
    } catch (Throwable e) {
      Logger.error(logTag, "Native crash install task failed: %s", e.getMessage());
    }
  }

  public final boolean createCrashDirectory(File crashDir, int maxRetries) {
    for (int i = 0; i <= maxRetries; i++) {
      try {
        if (crashDir.mkdirs()) {
          return true;
        }
        Logger.error(logTag, "create crash dir failed");
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        Logger.error(logTag, "Interrupted while creating directory");
        return false;
      } catch (Throwable throwable) {
        Logger.error(logTag, "Error creating crash directory: %s", throwable.getMessage());
      }
    }
    return false;
  }

  public final boolean handleCrashFiles(String dumpPath, int maxRetries, long retryDelayMillis) {
    boolean success = false;
    for (int i = 0; !success && i <= maxRetries; i++) {
      try {
        List<NativeCrashInfo> crashInfos = callback.collectCrashInfos(dumpPath);
        if (crashInfos != null && !crashInfos.isEmpty()) {
          for (NativeCrashInfo crashInfo : crashInfos) {
            try {
              reportNativeCrash(crashInfo);
            } catch (Throwable throwable) {
              Logger.error(logTag, "Failed to replay native crash event: %s", throwable.getMessage());
            }
          }
        }

        if (!callback.deleteDumpFiles(dumpPath)) {
          Logger.error(logTag, "Failed to delete crash files: " + dumpPath);
        }

        success = true;
      } catch (Throwable throwable) {
        Logger.error(logTag, "Error occurred during async native crash handling, retrying: %d, error: %s", i, throwable.getMessage());
        // no wait after the last attempt
        if (i < maxRetries) {
          try {
            Thread.sleep(retryDelayMillis);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }
    return success;
  }

  public void reportNativeCrash(final NativeCrashInfo nativeCrashInfo) {

    final String t_prefix = rumContext.getAppId();
    SharedPreferences sp = appContext.getSharedPreferences(t_prefix + "_rum", Context.MODE_PRIVATE);
    boolean viewSampled = sp.getBoolean("last_view_sampled", true);
    if (!viewSampled) {
      Logger.info(logTag, "NativeCrash: View not sampled at crash time, skip");
      return;
    }

    boolean moduleSampled = sp.getBoolean("last_native_crash_module_sampled", true);
    if (!moduleSampled) {
      Logger.info(logTag, "NativeCrash: Module not sampled at crash time, skip");
      return;
    }

    Logger.info(logTag, "NativeCrash: viewSampled=true, moduleSampled=true (both from SharedPreferences), will report");

    Map<String, Object> attributes = new LinkedHashMap<String, Object>() {{
      put("timestamp", nativeCrashInfo.getTimeDateStamp() * 1000L);
      put("event_type", "exception");
      put("exception.escaped", Boolean.FALSE);
      put("exception.type", "crash");
      put("exception.subtype", "native");
      put("exception.caused_by", nativeCrashInfo.getCrashReason());
      put("exception.name", nativeCrashInfo.getCrashReason());

      put("exception.stack", new JSONArray(nativeCrashInfo.getStackTraces()).toString());
      put("exception.thread_id", nativeCrashInfo.getRequestingThread());
      put("exception.message", nativeCrashInfo.getCrashReason());
      put("thread.name", nativeCrashInfo.getRequestingThread());
      put("view.id", rumContext.getViewId());
      put("view.name", rumContext.getViewName());
      put("session.id", rumContext.getSessionId());
      put("user.id", rumContext.getUserId());
      put("user.name", rumContext.getUserName());
      put("user.tags", rumContext.getUserTags());
      put("properties", rumContext.getProperties());
      put("net.ip", rumContext.getNetIp());
      put("net.model", rumContext.getNetModel());

      if (rumContext.getInForeground() != null) {
        put("app.in_foreground", rumContext.getInForeground());
      }

      put("rum.sampled", Boolean.TRUE);
    }};

    OtelTracer.startSpan("NativeCrash", attributes, true, true);
  }

  public final void saveModuleSampling(CaptureConfig captureConfig) {
    try {
      double sampleRate = captureConfig != null ? captureConfig.getSampleRate() : 100.0;
      boolean moduleSampled = SamplingJudge.isSampled(sampleRate);
      final String t_prefix = rumContext.getAppId();
      SharedPreferences sp = appContext.getSharedPreferences(t_prefix + "_rum", Context.MODE_PRIVATE);
      sp.edit().putBoolean("last_native_crash_module_sampled", moduleSampled).apply();
      Logger.info(logTag, "Native crash module sampling saved: rate=%.2f, sampled=%b", sampleRate, moduleSampled);
    } catch (Throwable throwable) {
      Logger.error(logTag, "Failed to save native crash module sampling: %s", throwable.getMessage());
    }
  }

  public static final NativeCrashCallback defaultCallback = new NativeCrashCallback() {
    @Override
    public void initBreakpad(String dumpPath) {
      BreakpadInit.initBreakpad(dumpPath);
    }

    @Override
    public List<NativeCrashInfo> collectCrashInfos(String dumpPath) {
      return BreakpadInit.collectCrashInfos(dumpPath);
    }

    @Override
    public boolean deleteDumpFiles(String dumpPath) {
      return BreakpadInit.deleteDumpFiles(dumpPath);
    }
  };

  public interface NativeCrashCallback {
    void initBreakpad(String dumpPath);

    List<NativeCrashInfo> collectCrashInfos(String dumpPath);

    boolean deleteDumpFiles(String dumpPath);
  }
}
