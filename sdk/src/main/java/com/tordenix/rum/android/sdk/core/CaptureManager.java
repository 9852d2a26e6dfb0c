/*
 * Keeps a registry of capture services keyed by capture name, and installs, reconfigures or
 * uninstalls them from the app's sampling configuration. start fills the registry with the default
 * services, then installs the ones the current configuration lists. Later, onConfigChanged walks
 * the same registry and decides for each service whether to install it, update it in place or
 * uninstall it. Constructing a manager publishes it through the static instance field. Errors from
 * each factory and lifecycle call are caught and logged per service, so one failing service does
 * not stop the loop over the rest.
 */
package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.customcapture.CustomCrashCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomEventCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomLogCapture;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.fragment.CaptureFragmentService;
import com.tordenix.rum.android.sdk.network.OkHttp3CaptureService;
import com.tordenix.rum.android.sdk.javacrash.CrashCaptureService;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.perf.PerformanceCapture;
import com.tordenix.rum.android.sdk.longtask.LongTaskService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.spec.CaptureSpec;
import com.tordenix.rum.capture.netstate.CaptureNetStateService;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.q0.ConfigListener;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.view.CaptureViewService;
import com.tordenix.rum.android.sdk.x.CustomResourceCapture;
import com.tordenix.rum.android.sdk.network.UrlConnectionCaptureService;
import com.tordenix.rum.android.sdk.z.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.webview6.WebViewCaptureService;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.activity.CaptureActivityLifecycleService;
import com.tordenix.rum.capture.anr.CaptureANRService;
import com.tordenix.rum.capture.nativecrash.CaptureNativeCrashService;
import com.tordenix.rum.config.ConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.TestOnly;

public class CaptureManager implements ConfigListener {
  public static final String TAG = "CaptureManager";

  /**
   * Written by the constructor, so it refers to the most recently constructed manager; getInstance
   * returns null until one has been built.
   */
  public static volatile CaptureManager instance;

  public static CaptureManager getInstance() {
    return instance;
  }

  public final SdkConfig sdkContext;
  public ConfigManager configManager;

  // capture services keyed by their capture name
  public final Map<String, CaptureSpec> services;
  public final OtelTracer otelTracer;

  public CaptureManager(SdkConfig sdkContext, OtelTracer otelTracer) {
    this.sdkContext = sdkContext;
    this.otelTracer = otelTracer;
    this.services = new ConcurrentHashMap<>();

    instance = this;
  }

  private CaptureSpec createStateChangeService() {
    return new CaptureNetStateService(sdkContext, otelTracer);
  }

  private CaptureSpec createLongTaskService() {
    return new LongTaskService(sdkContext, otelTracer);
  }

  private CaptureSpec createJavaCrashService() {
    return new CrashCaptureService(sdkContext, otelTracer);
  }

  private CaptureSpec createViewService() {
    return new CaptureViewService(sdkContext, otelTracer);
  }

  private CaptureSpec createFragmentService() {
    return new CaptureFragmentService(sdkContext, otelTracer);
  }

  public void start() {
    // The defaults are registered before anything is installed, and the configuration comes from
    // the call to sdkContext.getAppConfig().
    installServices(sdkContext.getAppConfig(), true);
  }

  @TestOnly
  public void registerServices(Map<String, CaptureSpec> services) {
    // putAll replaces any entry with the same key, unlike registerService, which keeps the first
    // one; the install pass that follows skips the default registration.
    this.services.putAll(services);
    installServices(sdkContext.getAppConfig(), false);
  }

  @TestOnly
  public void addServices(Map<String, CaptureSpec> services) {
    // Only merges into the registry; nothing is installed until a later install pass or config
    // change.
    this.services.putAll(services);
  }

  public interface ServiceFactory {
    CaptureSpec create();
  }

  /**
   * serviceName only labels the error log; the map key comes from the created service's
   * captureName(). A factory that returns null registers nothing, because registerService drops
   * null.
   */
  public void installService(String serviceName, ServiceFactory serviceFactory) {
    try {
      registerService(serviceFactory.create());
    } catch (Throwable t) {
      RumLogger.error(TAG, "Capture service create failed, service=%s, error=%s",
          serviceName, t.toString());
    }
  }

  public void uninstallAll() {
    RumLogger.debug(TAG, "CaptureManager uninstall all capture services");
    for (Map.Entry<String, CaptureSpec> entry : services.entrySet()) {
      CaptureSpec service = entry.getValue();

      // A fresh config with sampleRate 0.0 matches the disabled case in onConfigChanged. Entries
      // stay in the map, so a later config change can install them again.
      CaptureConfig captureConfig = new CaptureConfig();
      captureConfig.sampleRate = 0.0;

      try {
        service.uninstall(captureConfig);
      } catch (Throwable t) {
        RumLogger.error(TAG, "Capture service uninstall failed, service=%s, error=%s",
            entry.getKey(), t.toString());
      }
    }
  }

  @Override // ConfigListener
  public void onConfigChanged(AppConfig samplingConfig) {
    // The SDK-wide switch is checked first, so a disabled SDK tears everything down even when the
    // incoming config is null.
    if (!sdkContext.isEnabled()) {
      RumLogger.debug(TAG, "CaptureManager onConfigChanged disable");
      uninstallAll();
      return;
    }
    // A null config leaves every service as it is, while a config whose capture list is null or
    // empty uninstalls everything.
    if (samplingConfig == null) {
      return;
    }

    if (samplingConfig.getCaptures() == null || samplingConfig.getCaptures().isEmpty()) {
      // 清空
      RumLogger.debug(TAG, "CaptureManager onConfigChanged disable");
      uninstallAll();
      return;
    }

    for (Map.Entry<String, CaptureSpec> entry : services.entrySet()) {
      CaptureSpec service = entry.getValue();
      CaptureConfig captureConfig = samplingConfig.findCapture(service);
      boolean enabled;
      // A service that the config does not mention is treated as disabled with a zero sample rate.
      // For example, if the captures list holds only an enabled "anr" entry, the view service gets
      // null here and is uninstalled, while anr is installed or updated.
      if (captureConfig == null) {
        captureConfig = new CaptureConfig();
        captureConfig.sampleRate = 0.0;
        enabled = false;
      } else {
        // Both the per-capture flag and the config-wide flag must be true.
        enabled = captureConfig.getEnabled() && samplingConfig.getEnabled();
      }
      RumLogger.debug(TAG, "CaptureManager onConfigChanged  ：" + enabled + ", " + entry.getKey());

      if (!enabled) {
        try {
          service.uninstall(captureConfig);
        } catch (Throwable t) {
          RumLogger.error(TAG, "Capture service onConfigChanged uninstall failed, service=%s, error=%s",
              entry.getKey(), t.toString());
        }
      } else {
        // install is called only for services that are not yet installed; installed ones get the
        // new config through onCaptureConfigChanged instead of a second install.
        if (!service.isInstalled()) {
          try {
            service.install(captureConfig);
          } catch (Throwable t) {
            RumLogger.error(TAG, "Capture service onConfigChanged install failed, service=%s, error=%s",
                entry.getKey(), t.toString());
          }
        } else {
          try {
            service.onCaptureConfigChanged(captureConfig);
          } catch (Throwable t) {
            RumLogger.error(TAG, "Capture service onCaptureConfigChanged failed, service=%s, error=%s",
                entry.getKey(), t.toString());
          }
        }
      }
    }
  }

  @Override
  public void onCaptureConfigChanged(CaptureConfig captureConfig) {
  }

  public final void installServices(AppConfig samplingConfig, boolean installDefaults) {
    RumLogger.debug(TAG, "start install all capture services");
    if (samplingConfig == null) {
      return;
    }

    // Registration happens before the enabled check, so the registry is filled even while the SDK
    // is disabled.
    if (installDefaults) {
      registerDefaultServices(samplingConfig);
    }

    if (!sdkContext.isEnabled()) {
      RumLogger.debug(TAG, "config disable,  stop install");
      return;
    }

    // 开始启动业务捕获
    for (Map.Entry<String, CaptureSpec> entry : services.entrySet()) {
      CaptureSpec service = entry.getValue();
      // The capture lookup uses sdkContext's config, while the enabled flag on the next line is
      // read from the argument; start passes the result of that same getAppConfig call.
      CaptureConfig captureConfig = sdkContext.getAppConfig().findCapture(service);
      // Unlike onConfigChanged, a service missing from the config is skipped rather than
      // uninstalled, and there is no isInstalled check before install.
      if (captureConfig == null || !samplingConfig.getEnabled()) {
        // 非强制不启用，如果取到为null，跳过
        continue;
      }

      try {
        service.install(captureConfig);
      } catch (Throwable t) {
        RumLogger.error(TAG, "Capture service install failed, service=%s, error=%s",
            entry.getKey(), t.toString());
      }
    }
  }

  public final void registerDefaultServices(AppConfig samplingConfig) {
    // Each factory runs inside installService, so one that throws is logged and skipped and the
    // remaining defaults are still registered, in this order.
    installService("native_crash", () -> {
      return CaptureNativeCrashService.create(sdkContext, otelTracer);
    });

    installService("action", () -> {
      return CaptureActionService.create(sdkContext, otelTracer);
    });

    installService("activity", () -> {
      return CaptureActivityLifecycleService.newInstance(sdkContext, otelTracer);
    });

    installService("fragment", this::createFragmentService);

    installService("view", this::createViewService);

    installService("java_crash", this::createJavaCrashService);

    installService("anr", () -> {
      return CaptureANRService.create(sdkContext, otelTracer);
    });

    installService("long_task", this::createLongTaskService);

    installService("custom_event", () -> {
      return CustomEventCapture.create(sdkContext, otelTracer);
    });

    installService("custom_log", () -> {
      return CustomLogCapture.create(sdkContext, otelTracer);
    });

    installService("custom_crash", () -> {
      return CustomCrashCapture.create(sdkContext, otelTracer);
    });

    installService("statechange", this::createStateChangeService);


    installService("okhttp2", () -> {
      return OkHttp2CaptureService.create(sdkContext, otelTracer);
    });

    installService("okhttp3", () -> {
      return OkHttp3CaptureService.create(sdkContext, otelTracer);
    });

    installService("httpurlconnection", () -> {
      return UrlConnectionCaptureService.create(sdkContext, otelTracer);
    });

    installService("customResource", () -> {
      return CustomResourceCapture.create(sdkContext, otelTracer);
    });

    installService("webview", () -> {
      return WebViewCaptureService.create(sdkContext, otelTracer);
    });

    installService("perf", () -> {
      return PerformanceCapture.create(sdkContext, otelTracer);
    });
  }

  public final void registerService(CaptureSpec service) {
    if (service == null) {
      return;
    }
    // The registry key is the service's own captureName(). The first registration for a name wins
    // and later ones are ignored without a log.
    final String name = service.captureName();
    if (services.containsKey(name)) {
      return;
    }
    services.put(name, service);
  }
}
