package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.custom.CustomCrashCaptureService;
import com.tordenix.rum.android.sdk.custom.CustomEventCaptureService;
import com.tordenix.rum.android.sdk.custom.CustomLogCaptureService;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.fragment.FragmentCaptureService;
import com.tordenix.rum.android.sdk.network.OkHttp3CaptureService;
import com.tordenix.rum.android.sdk.javacrash.JavaCrashCaptureService;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.longtask.LongTaskCaptureService;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.service.CaptureService;
import com.tordenix.rum.android.sdk.statechange.StateChangeCaptureService;
import com.tordenix.rum.android.sdk.config.CaptureConfig;
import com.tordenix.rum.android.sdk.config.ConfigChangeListener;
import com.tordenix.rum.android.sdk.config.SamplingConfig;
import com.tordenix.rum.android.sdk.view.CaptureViewService;
import com.tordenix.rum.android.sdk.x.CustomResourceCapture;
import com.tordenix.rum.android.sdk.httpurlconnection.HttpUrlConnectionCaptureService;
import com.tordenix.rum.android.sdk.z.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.webview.WebViewCaptureService;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.activity.CaptureActivityLifecycleService;
import com.tordenix.rum.capture.anr.CaptureANRService;
import com.tordenix.rum.capture.nativecrash.CaptureNativeCrashService;
import com.tordenix.rum.config.ConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.TestOnly;

public class CaptureManager implements ConfigChangeListener {
  public static final String TAG = "CaptureManager";

  public static volatile CaptureManager instance;

  public static CaptureManager getInstance() {
    return instance;
  }

  public final SdkContext sdkContext;
  public ConfigManager configManager;

  // capture services keyed by their capture name
  public final Map<String, CaptureService> services;
  public final OtelTracer environment;

  public CaptureManager(SdkContext sdkContext, OtelTracer environment) {
    this.sdkContext = sdkContext;
    this.environment = environment;
    this.services = new ConcurrentHashMap<>();

    instance = this;
  }

  private CaptureService createStateChangeService() {
    return new StateChangeCaptureService(sdkContext, environment);
  }

  private CaptureService createLongTaskService() {
    return new LongTaskCaptureService(sdkContext, environment);
  }

  private CaptureService createJavaCrashService() {
    return new JavaCrashCaptureService(sdkContext, environment);
  }

  private CaptureService createViewService() {
    return new CaptureViewService(sdkContext, environment);
  }

  private CaptureService createFragmentService() {
    return new FragmentCaptureService(sdkContext, environment);
  }

  public void start() {
    installServices(sdkContext.samplingConfig, true);
  }

  @TestOnly
  public void registerServices(Map<String, CaptureService> services) {
    this.services.putAll(services);
    installServices(sdkContext.samplingConfig, false);
  }

  @TestOnly
  public void addServices(Map<String, CaptureService> services) {
    this.services.putAll(services);
  }

  public interface ServiceFactory {
    CaptureService create();
  }

  public void installService(String serviceName, ServiceFactory serviceFactory) {
    try {
      final CaptureService service = serviceFactory.create();
      registerService(service);
    } catch (Throwable t) {
      Logger.e(TAG, "Capture service create failed, service=%s, error=%s",
          serviceName, t.toString());
    }
  }

  public void uninstallAll() {
    Logger.d(TAG, "CaptureManager uninstall all capture services");
    for (Map.Entry<String, CaptureService> entry : services.entrySet()) {
      CaptureService service = entry.getValue();

      CaptureConfig captureConfig = new CaptureConfig();
      captureConfig.sampleRate = 0.0;

      try {
        service.uninstall(captureConfig);
      } catch (Throwable t) {
        Logger.e(TAG, "Capture service uninstall failed, service=%s, error=%s",
            entry.getKey(), t.toString());
      }
    }
  }

  @Override // ConfigChangeListener
  public void onConfigChanged(SamplingConfig samplingConfig) {
    if (!sdkContext.isEnabled()) {
      Logger.d(TAG, "CaptureManager onConfigChanged disable");
      uninstallAll();
      return;
    }
    if (samplingConfig == null) {
      return;
    }

    if (samplingConfig.getCaptureConfigs() == null || samplingConfig.getCaptureConfigs().isEmpty()) {
      // 清空
      Logger.d(TAG, "CaptureManager onConfigChanged disable");
      uninstallAll();
      return;
    }

    for (Map.Entry<String, CaptureService> entry : services.entrySet()) {
      CaptureService service = entry.getValue();
      CaptureConfig captureConfig = samplingConfig.getCaptureConfig(service);
      boolean ratio;
      if (captureConfig == null) {
        captureConfig = new CaptureConfig();
        captureConfig.sampleRate = 0.0;
        ratio = false;
      } else {
        ratio = captureConfig.isEnabled() && samplingConfig.isSampled();
      }
      Logger.d(TAG, "CaptureManager onConfigChanged  ：" + ratio + ", " + entry.getKey());

      if (!ratio) {
        try {
          service.uninstall(captureConfig);
        } catch (Throwable t) {
          Logger.e(TAG, "Capture service onConfigChanged uninstall failed, service=%s, error=%s",
              entry.getKey(), t.toString());
        }
      } else {
        if (!service.isInstalled()) {
          try {
            service.install(captureConfig);
          } catch (Throwable t) {
            Logger.e(TAG, "Capture service onConfigChanged install failed, service=%s, error=%s",
                entry.getKey(), t.toString());
          }
        } else {
          try {
            service.onCaptureConfigChanged(captureConfig);
          } catch (Throwable t) {
            Logger.e(TAG, "Capture service onCaptureConfigChanged failed, service=%s, error=%s",
                entry.getKey(), t.toString());
          }
        }
      }
    }
  }

  @Override
  public void onCaptureConfigChanged(CaptureConfig captureConfig) {
  }

  public final void installServices(SamplingConfig samplingConfig, boolean installDefaults) {
    Logger.d(TAG, "start install all capture services");
    if (samplingConfig == null) {
      return;
    }

    if (installDefaults) {
      registerDefaultServices(samplingConfig);
    }

    if (!sdkContext.isEnabled()) {
      Logger.d(TAG, "config disable,  stop install");
      return;
    }

    // 开始启动业务捕获
    for (Map.Entry<String, CaptureService> entry : services.entrySet()) {
      CaptureService service = entry.getValue();
      CaptureConfig captureConfig = sdkContext.samplingConfig.getCaptureConfig(service);
      if (captureConfig == null) {
        // 非强制不启用，如果取到为null，跳过
        continue;
      }

      try {
        service.install(captureConfig);
      } catch (Throwable t) {
        Logger.e(TAG, "Capture service install failed, service=%s, error=%s",
            entry.getKey(), t.toString());
      }
    }
  }

  public final void registerDefaultServices(SamplingConfig samplingConfig) {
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
      return CustomEventCaptureService.create(sdkContext, environment);
    });

    installService("custom_log", () -> {
      return CustomLogCaptureService.create(sdkContext, environment);
    });

    installService("custom_crash", () -> {
      return CustomCrashCaptureService.create(sdkContext, environment);
    });

    installService("statechange", this::createStateChangeService);


    installService("okhttp2", () -> {
      return OkHttp2CaptureService.create(sdkContext, environment);
    });

    installService("okhttp3", () -> {
      return OkHttp3CaptureService.create(sdkContext, environment);
    });

    installService("httpurlconnection", () -> {
      return HttpUrlConnectionCaptureService.create(sdkContext, environment);
    });

    installService("customResource", () -> {
      return CustomResourceCapture.create(sdkContext, environment);
    });

    installService("webview", () -> {
      return WebViewCaptureService.create(sdkContext, environment);
    });
  }

  public final void registerService(CaptureService service) {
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
