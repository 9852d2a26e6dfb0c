/*
 * Keeps a registry of capture services keyed by their captureName, and installs or uninstalls them
 * according to the SDK and app configuration. Each new manager publishes itself as the static
 * INSTANCE. installAll first registers the built-in services, then installs only those whose
 * per-capture entry and the app-level flag are both enabled. onConfigChanged reconciles every
 * registered service against a new AppConfig: it uninstalls, installs or forwards the updated
 * config to each one. uninstallAll hands every service a fresh config with a zero sample rate.
 */
package com.tordenix.rum.android.sdk.base;

import com.tordenix.rum.android.sdk.capture.CaptureSpec;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.q0.ConfigListener;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.javacrash.CrashCaptureService;
import com.tordenix.rum.android.sdk.customcapture.CustomCrashCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomEventCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomLogCapture;
import com.tordenix.rum.android.sdk.otel.OTelExporter;
import com.tordenix.rum.android.sdk.fragment.CaptureFragmentService;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.longtask.LongTaskService;
import com.tordenix.rum.android.sdk.okhttp2.OkHttp2Instrument;
import com.tordenix.rum.android.sdk.resource2.OkHttp3Instrument;
import com.tordenix.rum.android.sdk.customresource.CustomResourceCaptureService;
import com.tordenix.rum.android.sdk.service.DefaultCaptureService;
import com.tordenix.rum.android.sdk.network.UrlConnectionCaptureService;
import com.tordenix.rum.android.sdk.webview6.WebViewCaptureService;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.activity.CaptureActivityLifecycleService;
import com.tordenix.rum.capture.anr.CaptureANRService;
import com.tordenix.rum.capture.nativecrash.CaptureNativeCrashService;
import com.tordenix.rum.config.ConfigManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.TestOnly;

/**
 * Capture services manager
 */
public class CaptureManager implements ConfigListener {

    public static final String TAG = "CaptureManager";
    public final SdkConfig config;
    public final OTelExporter exporter;
    /**
     * A ConcurrentHashMap keyed by captureName. Its iterators are weakly consistent, so the loops
     * below do not throw ConcurrentModificationException if services are registered during
     * iteration.
     */
    public final Map<String, CaptureSpec> captures;
    /**
     * Volatile, so a thread calling getInstance sees the most recently assigned manager; it is
     * null until the first constructor runs.
     */
    public static volatile CaptureManager INSTANCE;
    public static CaptureManager getInstance() {
        return INSTANCE;
    }

    public CaptureManager(SdkConfig config, OTelExporter exporter) {
        this.config = config;
        this.exporter = exporter;
        this.captures = new ConcurrentHashMap<>();
        // Each newly constructed manager replaces the previous one as the shared instance.
        INSTANCE = this;
    }

    /**
     * install all capture services defined in configuration and default set.
     */
    public void installAll() {
        // Passing true registers the built-in services before the install pass.
        installServices(this.config.appConfig, true);
    }

    public ConfigManager configManager;
    @TestOnly
    public void loadCaptures(Map<String, CaptureSpec> specs) {
        // putAll overwrites any spec with the same name, unlike registerService, which keeps the
        // first one; registerNew is false so built-ins are not added.
        captures.putAll(specs);
        installServices(this.config.appConfig, false);
    }

    @TestOnly
    public void addCaptures(Map<String, CaptureSpec> specs) {
        // Adds or overwrites specs without installing them. A built-in service registered later
        // under the same name is then ignored.
        captures.putAll(specs);
    }

    /**
     * uninstall all capture services
     */
    public void uninstallAll() {
        RumLogger.verbose(TAG, "CaptureManager uninstall all capture services");
        for (Map.Entry<String, CaptureSpec> entry : captures.entrySet()) {
            CaptureSpec capture = entry.getValue();
            CaptureConfig config = new CaptureConfig();
            // Every service gets a new zero-sample-rate config rather than its configured entry.
            config.sampleRate = 0.0;
            capture.uninstall(config);
        }
    }

    @Override
    public void onConfigChanged(AppConfig config) {
        // The global switch is checked first, so a disabled SDK uninstalls everything, even when
        // the incoming config is null.
        boolean globalEnable = this.config.isEnabled();
        if (!globalEnable) {
            RumLogger.verbose(TAG, "CaptureManager onConfigChanged disable");
            uninstallAll();
            return;
        }


        // With the SDK enabled, a null config leaves all services in their current state.
        if (config == null) {
            return;
        }

        // An enabled SDK whose config lists no captures uninstalls every registered service.
        if (config.getCaptures() == null || config.getCaptures().isEmpty()) {
            RumLogger.verbose(TAG, "CaptureManager onConfigChanged disable");
            uninstallAll();
            return;
        }

        Iterator<Map.Entry<String, CaptureSpec>> itor = captures.entrySet().iterator();
        while (itor.hasNext()) {
            Map.Entry<String, CaptureSpec> entry = itor.next();
            CaptureSpec capture = entry.getValue();
            String captureName = entry.getKey();
            CaptureConfig captureConfig = config.findCapture(capture);
            boolean enable;
            // A service with no matching entry is treated as disabled and uninstalled with a
            // zero-sample-rate config.
            if (captureConfig == null) {
                enable = false;
                captureConfig = new CaptureConfig();
                captureConfig.sampleRate = 0.0;
            } else {
                // Both the per-capture flag and the app-level flag must be true for the service to
                // run.
                enable = captureConfig.getEnabled() && config.getEnabled();
            }

            RumLogger.verbose(TAG, "CaptureManager onConfigChanged  \uff1a" + enable + ", " + captureName);
            if (!enable) {
                capture.uninstall(captureConfig);
            } else {
                // On first enable the service is installed; if it is already installed, it only
                // receives the new config.
                if (!capture.isInstalled()) {
                    capture.install(captureConfig);
                } else {
                    capture.onCaptureConfigChanged(captureConfig);
                }
            }

        }
    }

    @Override
    public void onCaptureConfigChanged(CaptureConfig config) {
    }

    /**
     * Returns before registering anything when config is null.
     */
    public final void installServices(AppConfig config, boolean registerNew) {
        RumLogger.verbose(TAG, "start install all capture services");
        if (config == null) {
            return;
        }

        config.getCaptures();

        // Registration happens before the enabled check, so services stay registered while the SDK
        // is off and onConfigChanged can install them later.
        if (registerNew) {
            registerServices(config);
        }

        if (!this.config.isEnabled()) {
            RumLogger.verbose(TAG, "config disable,  stop install");
            return;
        }

        for (Map.Entry<String, CaptureSpec> entry : captures.entrySet()) {
            CaptureSpec spec = entry.getValue();
            // The per-capture entry is looked up in the SdkConfig's appConfig, while the app-level
            // flag below comes from the argument; installAll passes that same appConfig.
            CaptureConfig captureConfig = this.config.appConfig.findCapture(spec);
            // Skipped services are left alone, not uninstalled.
            if (captureConfig == null || !captureConfig.getEnabled() || !config.getEnabled()) {
                continue;
            }
            spec.install(captureConfig);
        }
    }



    /**
     * Registers sixteen built-in services in a fixed order. A spec already stored under the same
     * name, for example one added through addCaptures, keeps its place.
     */
    public final void registerServices(AppConfig config) {
        registerService(new CaptureNativeCrashService(this.config, this.exporter));
        registerService(CaptureActionService.create(this.config, this.exporter));
        registerService(CaptureActivityLifecycleService.newInstance(this.config, this.exporter));
        registerService(new CaptureFragmentService(this.config, this.exporter));
        registerService(new CrashCaptureService(this.config, this.exporter));
        registerService(CaptureANRService.create(this.config, this.exporter));
        registerService(new LongTaskService(this.config, this.exporter));
        registerService(CustomEventCapture.create(this.config, this.exporter));
        registerService(CustomLogCapture.create(this.config, this.exporter));
        registerService(CustomCrashCapture.create(this.config, this.exporter));
        registerService(new DefaultCaptureService(this.config, this.exporter));
        registerService(OkHttp2Instrument.create(this.config, this.exporter));
        registerService(OkHttp3Instrument.create(this.config, this.exporter));
        registerService(UrlConnectionCaptureService.create(this.config, this.exporter));
        registerService(CustomResourceCaptureService.create(this.config, this.exporter));
        registerService(WebViewCaptureService.create(this.config, this.exporter));
    }

    public final void registerService(CaptureSpec spec) {
        // Some services are obtained through create or newInstance factories, so a null result is
        // ignored.
        if (spec == null) {
            return;
        }

        String captureName = spec.captureName();
        // First registration wins; a later spec with a duplicate name is dropped.
        if (captures.containsKey(captureName)) {
            return;
        }

        captures.put(captureName, spec);
    }
}
