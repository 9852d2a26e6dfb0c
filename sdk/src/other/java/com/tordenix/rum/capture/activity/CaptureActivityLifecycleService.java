/*
 * Turns Android activity lifecycle events into view and app-state signals. Once installed, the
 * service registers with the Application. Pre and post callbacks feed LifeCircleTraceCallback, and
 * resume and pause open and close a view in ViewManager. Start and stop keep a shared count of
 * started activities. When the count leaves zero after a long enough gap, the configuration is
 * reloaded before foreground is reported.
 */
package com.tordenix.rum.capture.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.capture.view.LifeCircleTraceCallback;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.clock.Clock;
import com.tordenix.rum.config.ConfigManager;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class CaptureActivityLifecycleService extends BaseCaptureService
    implements Application.ActivityLifecycleCallbacks {

  private final String TAG = "ActivityLifecycleIntegration";

  public static CaptureActivityLifecycleService newInstance(Options options, AlibabaCloudOTel otel) {
    return new CaptureActivityLifecycleService(options, otel);
  }

  private static CaptureActivityLifecycleService instance;
  private final Application application;
  private boolean isAllActivityCallbacksAvailable;
  private final LifeCircleTraceCallback lifeCircleTraceCallback;

  /**
   * Started-but-not-stopped activities, shared by all instances; 0 means background.
   */
  private static int foregroundCount = 0;
  /**
   * Clock.now() at the last move to background; it stays 0 until then, so the first launch never
   * triggers a reset.
   */
  private static long lastBackgroundTime = 0L;
  /**
   * Compared against the difference of two Clock.now() readings, so it uses Clock's unit.
   */
  private static final long SESSION_MAX_RESTING_TIME = 3000000000L;

  public CaptureActivityLifecycleService(Options options, AlibabaCloudOTel otel) {
    super(options, otel, new CaptureActivityLifecyclePipeline(options, otel));
    this.lifeCircleTraceCallback = new LifeCircleTraceCallback();

    // Callbacks are registered on this Application, so a null context fails with this message and
    // a non-Application context fails the cast.
    this.application = Objects.requireNonNull((Application) options.getContext(), "Application is required");
  }

  @Override
  public String captureName() {
    return "activity";
  }

  @Override
  public String captureType() {
    return "view";
  }

  @Override
  public void onInstall(CaptureConfig config) {
    Logger.verbose(TAG, "[CaptureActivityLifecycleService] start install");
    application.registerActivityLifecycleCallbacks(this);
    Logger.verbose(TAG, "[CaptureActivityLifecycleService] end install");
  }

  @Override
  public void onUninstall(CaptureConfig config) {
    Logger.verbose(TAG, "[CaptureActivityLifecycleService] start uninstall");
    application.unregisterActivityLifecycleCallbacks(this);
    Logger.verbose(TAG, "[CaptureActivityLifecycleService] end uninstall");
  }

  @Override
  public void onActivityPreCreated(Activity activity, @Nullable Bundle savedInstanceState) {
    lifeCircleTraceCallback.onPreOnCreate(activity);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // ignore
  }

  @Override
  public void onActivityPostCreated(Activity activity, @Nullable Bundle savedInstanceState) {
    lifeCircleTraceCallback.onPostOnCreate(activity);
  }

  @Override
  public void onActivityPreStarted(Activity activity) {
    lifeCircleTraceCallback.onPreStart();
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Post-increment tests the old value, so the first start (0 to 1) reports foreground and a
    // second (1 to 2) does nothing.
    if (foregroundCount++ == 0) {
      // Example: with lastBackgroundTime 1000 and Clock.now() 3000002000, the gap 3000001000
      // exceeds the limit and config reloads; a gap equal to the limit does not.
      if (lastBackgroundTime > 0 && Clock.now() - lastBackgroundTime > SESSION_MAX_RESTING_TIME) {
        Logger.info(TAG, "[CaptureActivityLifecycleService] config reset");
        // 重置配置
        ConfigManager configManager = new ConfigManager();
        // The fresh manager is built from the global singletons, not this service's fields.
        configManager.init(Options.getInstance(), AlibabaCloudOTel.getInstance());
        configManager.updateConfig();
      }
      ViewManager.getInstance().startApplicationStateChange("foreground");
    }
  }

  @Override
  public void onActivityPostStarted(Activity activity) {
    lifeCircleTraceCallback.onPostOnStart(activity);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    String viewName = getActivityName(activity);
    ViewManager.getInstance().startView(viewName, "activity");
  }

  @Override
  public void onActivityPostResumed(Activity activity) {
    lifeCircleTraceCallback.onPostResume(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    String viewName = getActivityName(activity);
    Logger.infof(TAG, "close view: %s ", viewName);
    // The name is only logged; closeView gets no name.
    ViewManager.getInstance().closeView();
  }

  @Override
  public void onActivityStopped(Activity activity) {
    lifeCircleTraceCallback.onStop();
    // Mirrors the increment in onActivityStarted; reaching 0 stores the time for the next start's
    // reset check.
    foregroundCount--;

    if (foregroundCount == 0) {
      lastBackgroundTime = Clock.now();
      ViewManager.getInstance().startApplicationStateChange("background");
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    // ignore
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // ignore
  }

  @Override
  public void onActivityPostDestroyed(Activity activity) {
    lifeCircleTraceCallback.onPostDestroy(activity);
  }

  private String getActivityName(Activity activity) {
    // Simple name only, so same-named classes in different packages share a view name.
    return activity.getClass().getSimpleName();
  }
}
