/*
 * Sets up native crash capture on a single background thread and replays crashes left from earlier
 * runs. runInstall makes sure a per-service crash directory exists, initializes breakpad there
 * through NativeCrashCallback, then turns every parsed dump into a "NativeCrash" span and deletes
 * the dumps. Each report is gated by two flags in the service's "_rum" SharedPreferences: the last
 * view's sampling and this module's sampling. saveModuleSampling rewrites the module flag on
 * install and on every config change. In runInstall it runs only after the dumps are handled, so
 * those dumps are checked against the previously stored value.
 */
package com.tordenix.rum.capture.nativecrash;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.core.SdkConfig;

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
public class CaptureNativeCrashService extends BaseCaptureService {

  public static final String logTag = "CaptureNativeCrashService";

  public final Context appContext;
  /**
   * The single worker serializes install tasks; its uncaught-exception handler logs a fixed
   * message without the throwable.
   */
  public ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r);
    t.setUncaughtExceptionHandler((thread, throwable) -> {
      RumLogger.error(logTag, "Uncaught exception in native crash service");
    });
    return t;
  });

  /**
   * Routes to BreakpadInit by default; tests replace it to avoid native calls.
   */
  public NativeCrashCallback callback = defaultCallback;

  public static CaptureNativeCrashService create(SdkConfig settings, OtelTracer otelTracer) {
    return new CaptureNativeCrashService(settings, otelTracer);
  }

  public CaptureNativeCrashService(SdkConfig settings, OtelTracer otelTracer) {
    super(settings, otelTracer);
    appContext = settings.getContext();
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
    // Null falls back to the default, so this setter never leaves the callback null.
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
    RumLogger.debug(logTag, "start install");
    try {
      // Work runs off the caller's thread; once onUninstall has shut the executor down, execute
      // rejects new tasks and that rejection is only logged here.
      executor.execute(() -> runInstall(captureConfig));
    } catch (Throwable throwable) {
      RumLogger.error(logTag, "Failed to schedule native crash install task: %s", throwable.getMessage());
    }

    RumLogger.debug(logTag, "end install");
  }

  @Override
  public void onUninstall(CaptureConfig captureConfig) {
    RumLogger.debug(logTag, "start uninstall");
    if (executor != null) {
      // shutdown lets an already queued install finish but accepts no further tasks.
      executor.shutdown();
    }
    RumLogger.debug(logTag, "end uninstall");
  }

  @Override
  public void onCaptureConfigChanged(CaptureConfig captureConfig) {
    super.onCaptureConfigChanged(captureConfig);
    // Re-rolls the module sampling decision with the new rate and stores it for the next run's
    // reports.
    saveModuleSampling(captureConfig);
  }

  private void runInstall(CaptureConfig captureConfig) {
    try {
      // Resolves to "<filesDir>/<serviceId>/crash", taking the id from the AppConfigHolder
      // singleton while reportNativeCrash reads settings.getServiceId().
      File breakpadDir = new File(appContext.getFilesDir(), SdkConfig.AppConfigHolder.getInstance().getServiceId() + "/crash");
      // Creation is attempted only when the directory is missing; if it still fails, breakpad
      // init, dump handling and module sampling are all skipped.
      if (!breakpadDir.exists() && !createCrashDirectory(breakpadDir, 3)) {
        RumLogger.error(logTag, "Failed to create crash directory after max retries");
        return;
      }

      String dumpPath = breakpadDir.getAbsolutePath();
      // Any throwable here, such as UnsatisfiedLinkError from loading, lands in the outer catch
      // and skips dump handling.
      callback.initBreakpad(dumpPath);

      // Three retries at 500 ms allow up to four attempts with at most 1.5 s of waiting.
      if (!handleCrashFiles(dumpPath, 3, 500L)) {
        RumLogger.error(logTag, "Failed to process native crash after max retries.");
      }

      saveModuleSampling(captureConfig);
    } catch (Throwable e) {
      RumLogger.error(logTag, "Native crash install task failed: %s", e.getMessage());
    }
  }

  /**
   * Makes up to maxRetries + 1 mkdirs attempts and sleeps 1 s after each failure, so 3 means four
   * attempts and about 4 s. An interrupt restores the flag and gives up at once. Other throwables
   * are logged and the loop moves on without sleeping.
   */
  public final boolean createCrashDirectory(File crashDir, int maxRetries) {
    for (int i = 0; i <= maxRetries; i++) {
      try {
        if (crashDir.mkdirs()) {
          return true;
        }
        RumLogger.error(logTag, "create crash dir failed");
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        RumLogger.error(logTag, "Interrupted while creating directory");
        return false;
      } catch (Throwable throwable) {
        RumLogger.error(logTag, "Error creating crash directory: %s", throwable.getMessage());
      }
    }
    return false;
  }

  /**
   * An attempt succeeds once collecting and deleting finish without throwing; a false from
   * deleteDumpFiles is only logged. Each report is wrapped on its own, so one throwing report
   * neither aborts the attempt nor triggers a retry that would resend crashes already reported.
   */
  public final boolean handleCrashFiles(String dumpPath, int maxRetries, long retryDelayMillis) {
    boolean success = false;
    // Stops after the first successful attempt or after maxRetries + 1 attempts.
    for (int i = 0; !success && i <= maxRetries; i++) {
      try {
        List<NativeCrashInfo> crashInfos = callback.collectCrashInfos(dumpPath);
        if (crashInfos != null && !crashInfos.isEmpty()) {
          for (NativeCrashInfo crashInfo : crashInfos) {
            try {
              reportNativeCrash(crashInfo);
            } catch (Throwable throwable) {
              RumLogger.error(logTag, "Failed to replay native crash event: %s", throwable.getMessage());
            }
          }
        }

        if (!callback.deleteDumpFiles(dumpPath)) {
          RumLogger.error(logTag, "Failed to delete crash files: " + dumpPath);
        }

        success = true;
      } catch (Throwable throwable) {
        RumLogger.error(logTag, "Error occurred during async native crash handling, retrying: %d, error: %s", i, throwable.getMessage());
        // no wait after the last attempt
        if (i < maxRetries) {
          try {
            Thread.sleep(retryDelayMillis);
          } catch (InterruptedException e) {
            // Restores the interrupt flag and stops retrying, so the method returns false.
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }
    return success;
  }

  /**
   * Both flags default to true when absent, so a crash is reported if nothing was ever stored.
   */
  public void reportNativeCrash(final NativeCrashInfo nativeCrashInfo) {

    final String serviceId = settings.getServiceId();
    SharedPreferences sp = appContext.getSharedPreferences(serviceId + "_rum", Context.MODE_PRIVATE);
    boolean viewSampled = sp.getBoolean("last_view_sampled", true);
    if (!viewSampled) {
      RumLogger.info(logTag, "NativeCrash: View not sampled at crash time, skip");
      return;
    }

    boolean moduleSampled = sp.getBoolean("last_native_crash_module_sampled", true);
    if (!moduleSampled) {
      RumLogger.info(logTag, "NativeCrash: Module not sampled at crash time, skip");
      return;
    }

    RumLogger.info(logTag, "NativeCrash: viewSampled=true, moduleSampled=true (both from SharedPreferences), will report");

    Map<String, Object> attributes = new LinkedHashMap<String, Object>() {{
      // The dump's stamp is multiplied by 1000, e.g. 1000 becomes 1000000.
      put("timestamp", nativeCrashInfo.getTimeDateStamp() * 1000L);
      put("event_type", "exception");
      put("exception.escaped", Boolean.FALSE);
      put("exception.type", "crash");
      put("exception.subtype", "native");
      put("exception.caused_by", nativeCrashInfo.getCrashReason());
      put("exception.name", nativeCrashInfo.getCrashReason());

      // The stack trace list is serialized as a JSON array string.
      put("exception.stack", new JSONArray(nativeCrashInfo.getStackTraces()).toString());
      put("exception.thread_id", nativeCrashInfo.getRequestingThread());
      put("exception.message", nativeCrashInfo.getCrashReason());
      put("thread.name", nativeCrashInfo.getRequestingThread());
      // View, session, user and network attributes are read from settings at report time, not from
      // the dump.
      put("view.id", settings.getLastViewId());
      put("view.name", settings.getLastViewName());
      put("session.id", settings.getLastSessionId());
      put("user.id", settings.getLastUserId());
      put("user.name", settings.getLastUserName());
      put("user.tags", settings.getLastUserTags());
      put("properties", settings.getProperties());
      put("net.ip", settings.getNetIp());
      put("net.model", settings.getNetModel());

      put("app.in_foreground", settings.getInForeground());

      // Always true here because both sampling gates have already passed.
      put("rum.sampled", Boolean.TRUE);
    }};

    OtelTracer.startSpan("NativeCrash", attributes, true, true);
  }

  public final void saveModuleSampling(CaptureConfig captureConfig) {
    try {
      // A null config uses a rate of 100.0.
      double sampleRate = captureConfig != null ? captureConfig.getSampleRate() : 100.0;
      boolean moduleSampled = Utils.shouldSample(sampleRate);
      final String serviceId = settings.getServiceId();
      SharedPreferences sp = appContext.getSharedPreferences(serviceId + "_rum", Context.MODE_PRIVATE);
      // apply writes asynchronously; reportNativeCrash reads this value when a later run replays
      // crashes.
      sp.edit().putBoolean("last_native_crash_module_sampled", moduleSampled).apply();
      RumLogger.info(logTag, "Native crash module sampling saved: rate=%.2f, sampled=%b", sampleRate, moduleSampled);
    } catch (Throwable throwable) {
      RumLogger.error(logTag, "Failed to save native crash module sampling: %s", throwable.getMessage());
    }
  }

  /**
   * Stateless adapter that forwards each call unchanged to the matching BreakpadInit static
   * method.
   */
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

  /**
   * The seam that runInstall and handleCrashFiles go through; tests inject an implementation with
   * setCallback.
   */
  public interface NativeCrashCallback {
    void initBreakpad(String dumpPath);

    List<NativeCrashInfo> collectCrashInfos(String dumpPath);

    boolean deleteDumpFiles(String dumpPath);
  }
}
