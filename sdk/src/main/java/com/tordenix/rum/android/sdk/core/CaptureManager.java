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

  public static volatile CaptureManager instance;

  public static CaptureManager getInstance() {
    return instance;
  }

  public final SdkConfig sdkContext;
  public ConfigManager configManager;

  // capture services keyed by their capture name
  public final Map<String, CaptureSpec> services;
  public final OtelTracer environment;

  public CaptureManager(SdkConfig sdkContext, OtelTracer environment) {
    this.sdkContext = sdkContext;
    this.environment = environment;
    this.services = new ConcurrentHashMap<>();

    instance = this;
  }

  private CaptureSpec createStateChangeService() {
    return new CaptureNetStateService(sdkContext, environment);
  }

  private CaptureSpec createLongTaskService() {
    return new LongTaskService(sdkContext, environment);
  }

  private CaptureSpec createJavaCrashService() {
    return new CrashCaptureService(sdkContext, environment);
  }

  private CaptureSpec createViewService() {
    return new CaptureViewService(sdkContext, environment);
  }

  private CaptureSpec createFragmentService() {
    return new CaptureFragmentService(sdkContext, environment);
  }

  public void start() {
    installServices(sdkContext.getAppConfig(), true);
  }

  @TestOnly
  public void registerServices(Map<String, CaptureSpec> services) {
    this.services.putAll(services);
    installServices(sdkContext.getAppConfig(), false);
  }

  @TestOnly
  public void addServices(Map<String, CaptureSpec> services) {
    this.services.putAll(services);
  }

  public interface ServiceFactory {
    CaptureSpec create();
  }

  public void installService(String serviceName, ServiceFactory serviceFactory) {
    try {
      final CaptureSpec service = serviceFactory.create();
      registerService(service);
    } catch (Throwable t) {
      RumLogger.error(TAG, "Capture service create failed, service=%s, error=%s",
          serviceName, t.toString());
    }
  }

  public void uninstallAll() {
    RumLogger.debug(TAG, "CaptureManager uninstall all capture services");
    for (Map.Entry<String, CaptureSpec> entry : services.entrySet()) {
      CaptureSpec service = entry.getValue();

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
    if (!sdkContext.isEnabled()) {
      RumLogger.debug(TAG, "CaptureManager onConfigChanged disable");
      uninstallAll();
      return;
    }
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
      boolean ratio;
      if (captureConfig == null) {
        captureConfig = new CaptureConfig();
        captureConfig.sampleRate = 0.0;
        ratio = false;
      } else {
        ratio = captureConfig.getEnabled() && samplingConfig.getEnabled();
      }
      RumLogger.debug(TAG, "CaptureManager onConfigChanged  ：" + ratio + ", " + entry.getKey());

      if (!ratio) {
        try {
          service.uninstall(captureConfig);
        } catch (Throwable t) {
          RumLogger.error(TAG, "Capture service onConfigChanged uninstall failed, service=%s, error=%s",
              entry.getKey(), t.toString());
        }
      } else {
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
      CaptureConfig captureConfig = sdkContext.getAppConfig().findCapture(service);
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
    installService("native_crash", () -> {
      return CaptureNativeCrashService.create(sdkContext, environment);
    });

    installService("action", () -> {
      return CaptureActionService.create(sdkContext, environment);
    });

    installService("activity", () -> {
      return CaptureActivityLifecycleService.newInstance(sdkContext, environment);
    });

    installService("fragment", this::createFragmentService);

    installService("view", this::createViewService);

    installService("java_crash", this::createJavaCrashService);

    installService("anr", () -> {
      return CaptureANRService.create(sdkContext, environment);
    });

    installService("long_task", this::createLongTaskService);

    installService("custom_event", () -> {
      return CustomEventCapture.create(sdkContext, environment);
    });

    installService("custom_log", () -> {
      return CustomLogCapture.create(sdkContext, environment);
    });

    installService("custom_crash", () -> {
      return CustomCrashCapture.create(sdkContext, environment);
    });

    installService("statechange", this::createStateChangeService);


    installService("okhttp2", () -> {
      return OkHttp2CaptureService.create(sdkContext, environment);
    });

    installService("okhttp3", () -> {
      return OkHttp3CaptureService.create(sdkContext, environment);
    });

    installService("httpurlconnection", () -> {
      return UrlConnectionCaptureService.create(sdkContext, environment);
    });

    installService("customResource", () -> {
      return CustomResourceCapture.create(sdkContext, environment);
    });

    installService("webview", () -> {
      return WebViewCaptureService.create(sdkContext, environment);
    });

    installService("perf", () -> {
      return PerformanceCapture.create(sdkContext, environment);
    });
  }

  public final void registerService(CaptureSpec service) {
    if (service == null) {
      return;
    }
    final String name = service.captureName();
    if (services.containsKey(name)) {
      return;
    }
    services.put(name, service);
  }
}
