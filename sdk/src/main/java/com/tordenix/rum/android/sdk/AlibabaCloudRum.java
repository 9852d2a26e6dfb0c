/*
 * Acts as the static entry point of the monitoring SDK. start checks its inputs under stateLock,
 * writes identity into the shared SdkConfig store, then runs the startup chain on the caller's
 * thread or on a single init thread: restore last-session values, tracer init, config init and
 * fetch, capture install, context listeners. A StartupState in an atomic reference (IDLE,
 * STARTING, READY, FAILED, STOPPED) gates every public call and setter. During an asynchronous
 * start, report calls become PendingApiCall objects with call-time attributes, replayed in order
 * once READY. stop() may run at any time, and startup checks for it after each phase.
 */
package com.tordenix.rum.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.tordenix.rum.android.sdk.appcontext.AppContextHelper;
import com.tordenix.rum.android.sdk.core.CaptureManager;
import com.tordenix.rum.android.sdk.customcapture.CustomCrashCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomEventCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomLogCapture;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.z0.NetworkMonitor;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.x.CustomResourceCapture;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.y0.ViewTracker;

import com.tordenix.rum.core.utils.ContextUtils;
import com.tordenix.rum.android.sdk.util.JsonUtils;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.util.NumberParser;
import com.tordenix.rum.core.utils.ExceptionUtils;
import com.tordenix.rum.android.sdk.view.ViewManager;
import com.tordenix.rum.capture.custom.CustomSetting;
import com.tordenix.rum.capture.resource.customResource.Measuring;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceProtocol;
import com.tordenix.rum.config.ConfigManager;
import com.tordenix.rum.core.ResourceSnapshotProvider;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so all callers share one lifecycle, one pending queue and one pair of
 * worker threads for the whole process.
 */
public class AlibabaCloudRum {
    public static final String TAG = "AlibabaCloudRum";
    /**
     * Upper bound on buffered calls during an asynchronous start; once the queue holds 256 calls,
     * enqueuePendingCall drops the oldest before adding, so a 257th call evicts the first one.
     */
    public static final int MAX_PENDING_CALLS = 256;
    /**
     * True only from transitionToStarting(true) until the next transition; buffering needs both
     * this flag and STARTING, so a synchronous start never queues calls.
     */
    public static final AtomicBoolean asyncStartMode = new AtomicBoolean(false);
    /**
     * Lifecycle state read without locking by the gate checks; every write in this class happens
     * while holding stateLock, and nothing here moves it out of STOPPED.
     */
    public static final AtomicReference<StartupState> startupState =
            new AtomicReference<StartupState>(StartupState.IDLE);
    /**
     * Makes check-then-set sequences atomic, so stop() cannot slip in between reading the state
     * and writing STARTING, READY or FAILED.
     */
    public static final Object stateLock = new Object();
    /**
     * A single daemon thread, so submitted tasks run one at a time in submission order and the
     * thread does not keep the process alive; flutter resource reports run here and
     * awaitPublicApiTasksForTest uses that order as a barrier.
     */
    public static final ExecutorService publicApiExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "rum-public-api");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Runs performStartup for an asynchronous start; being a single daemon thread, it also lets
     * awaitInitTasksForTest wait for a submitted startup to finish.
     */
    public static final ExecutorService initExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "rum-init");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * FIFO of deferred public calls, filled only while shouldBufferPublicApi is true, drained
     * after READY and emptied on stop or startup failure.
     */
    public static final ConcurrentLinkedQueue<PendingApiCall> pendingCalls = new ConcurrentLinkedQueue<PendingApiCall>();
    /**
     * Shared configuration singleton that start, performStartup, the setters and the attribute
     * builders all read and write.
     */
    public static final SdkConfig stateStore = SdkConfig.AppConfigHolder.getInstance();
    /**
     * Initialised first in performStartup and then handed to ConfigManager and CaptureManager, so
     * those see an already prepared tracer.
     */
    public static final OtelTracer otelTracer = new OtelTracer();
    /**
     * Volatile because the startup thread assigns it while stop() on another thread may read and
     * clear it through safeUninstallCaptureManager.
     */
    public static volatile CaptureManager captureManager;

    /**
     * Takes the context from ContextUtils.getContext() and starts synchronously; if that context
     * is null the full overload logs a warning and returns with the state unchanged.
     */
    public static void start(String endpoint, String appId){
        start(ContextUtils.getContext(), endpoint, appId, false);
    }

    public static void start(Context context, String endpoint, String appId){
        start(context, endpoint, appId, false);
    }
    /**
     * Same context lookup as the two-argument form, but lets the caller choose asynchronous
     * startup on initExecutor.
     */
    public static void start(String endpoint, String appId, boolean asyncMode) {
        start(ContextUtils.getContext(), endpoint, appId, asyncMode);
    }

    /**
     * Every check below that returns early leaves the state IDLE, so a corrected call can try
     * again; only reaching transitionToStarting commits this call to a startup.
     */
    public static void start(Context context, String endpoint, String appId, boolean asyncMode) {
        RumLogger.debug(TAG, "AlibabaCloudRum start, asyncMode=%s", asyncMode);
        Context initContext;
        synchronized (stateLock) {
            StartupState currentState = getRuntimeState();
            // A previous failed start is reset to IDLE here, so calling start again after FAILED
            // retries with a fresh config instead of being rejected.
            if (currentState == StartupState.FAILED) {
                RumLogger.warning(TAG, "retry rum initialization after previous failure");
                resetFailedStateForRestart();
                currentState = getRuntimeState();
            }
            // Rejects a second start while STARTING or READY, and any start after stop(), because
            // nothing in this class leaves STOPPED.
            if (currentState != StartupState.IDLE) {
                logRejectedStart(currentState);
                return;
            }
            if (context == null) {
                RumLogger.warning(TAG, "context must not be null!");
                return;
            }

            // The application context is stored instead of the caller's, so keeping it in the
            // shared store does not pin a shorter-lived context such as an Activity.
            initContext = context.getApplicationContext();
            if (!Utils.isMainProcess()) {
                RumLogger.warning(TAG, "rum should be initialized only in the main process!");
                return;
            }
            if (TextUtils.isEmpty(endpoint)) {
                RumLogger.warning(TAG, "endpoint must not be null or empty!");
                return;
            }
            // serviceId and workspace must already have been set through setServiceId and
            // setWorkspace before start, since this reads them from the store.
            if (!isValidServiceId()) {
                RumLogger.warning(TAG, "serviceId and workspace must not be null or empty or invalid!");
                return;
            }

            // The getter is read back after setting; if it comes back empty, the store did not
            // keep the endpoint, and start returns while still IDLE.
            stateStore.setEndpoint(endpoint);
            if (TextUtils.isEmpty(stateStore.getEndpoint())) {
                RumLogger.warning(TAG, "endpoint must not be invalid!");
                return;
            }

            stateStore.setContext(initContext);
            stateStore.setAppName(Utils.getAppName(initContext));
            stateStore.setAppVersionName(Utils.getAppVersion(initContext));
            // Sampling stays off until performStartup applies the fetched config, so nothing is
            // sampled while configuration is unknown.
            stateStore.setStopped(false);
            stateStore.setSampled(false);
            // Presence of the flutter plugin class on the classpath marks the app type; a later
            // setAppType call can still overwrite it.
            if (isFlutterSupported()) {
                stateStore.setAppType("flutter");
            }
            // Moving to STARTING inside the lock makes any concurrent start see a non-IDLE state
            // and be rejected.
            transitionToStarting(asyncMode);
        }

        // Startup runs outside the lock so stop() can take it meanwhile; async mode returns at
        // once and later calls are buffered, while sync mode blocks the caller until every phase
        // ends.
        if (asyncMode) {
            initExecutor.execute(() -> performStartup(initContext));
        } else {
            performStartup(initContext);
        }
    }


    /**
     * Phases run in a fixed order, each followed by a STOPPED check; a throw in tracer init,
     * config init or config start marks FAILED, while later phases only log and continue.
     */
    private static void performStartup(Context initContext) {
        // Restore runs first so the last session, view, user and network values are already in the
        // store when the tracer and config managers initialise from it.
        restoreLastRuntimeState(getLocalDataPreferences(initContext));
        RumLogger.verbose(TAG, "lastSession:%s, lastViewId:%s, lastViewName:%s, lastUserId:%s, lastUserName:%s, lastUserTags:%s",
                stateStore.getLastSessionId(), stateStore.getLastViewId(), stateStore.getLastViewName(),
                stateStore.getLastUserId(), stateStore.getLastUserName(), stateStore.getLastUserTags());

        try {
            otelTracer.init(stateStore);
        } catch (Throwable e) {
            handleStartupFailure("sOtel init", e);
            return;
        }
        // Each checkpoint lets a concurrent stop() abort the chain before more is installed.
        if (!continueStartupAfterAsyncStop()) {
            return;
        }

        ConfigManager configManager = ConfigManager.getInstance();

        try {
            configManager.init(stateStore, otelTracer);
        } catch (Throwable e) {
            handleStartupFailure("config init", e);
            return;
        }
        if (!continueStartupAfterAsyncStop()) {
            return;
        }

        AppConfig samplingConfig;
        try {
            samplingConfig = configManager.start();
        } catch (Throwable e) {
            handleStartupFailure("config start", e);
            return;
        }
        // A null config is treated like a thrown error, because the sampling flag and capture
        // setup below both need it.
        if (samplingConfig == null) {
            handleStartupFailure("config start", new IllegalStateException("config must not be null"));
            return;
        }
        if (!continueStartupAfterAsyncStop()) {
            return;
        }

        // The config is stored and sampling decided before CaptureManager is built, so the
        // captures start with the fetched settings.
        stateStore.setAppConfig(samplingConfig);
        stateStore.setSampled(samplingConfig.getEnabled());

        // The field is assigned before start() so that a stop() arriving during installation can
        // still find and uninstall this manager.
        CaptureManager manager = new CaptureManager(stateStore, otelTracer);
        captureManager = manager;
        // Capture install errors are only logged; startup still reaches READY with whatever
        // captures did install.
        try {
            manager.start();
        } catch (Throwable e) {
            RumLogger.warning(TAG, "capture install error: %s", e.toString());
        }
        if (!continueStartupAfterAsyncStop()) {
            safeUninstallCaptureManager();
            return;
        }

        try {
            AppContextHelper.getInstance(initContext).startListeners();
        } catch (Throwable e) {
            RumLogger.warning(TAG, "AppContextHelper.startListening error: %s", e.toString());
        }
        // Past this point a stop must also undo the listeners and captures that these phases just
        // added.
        if (!continueStartupAfterAsyncStop()) {
            safeUninstallCaptureManager();
            safeStopAppContextListening();
            return;
        }

        try {
            configManager.registerConfigChanged(manager);
            // a config answer that came while the captures installed found no listener; apply the one in force
            manager.onConfigChanged(stateStore.getAppConfig());
        } catch (Throwable e) {
            RumLogger.warning(TAG, "registerConfigChanged error: %s", e.toString());
        }

        // transitionToReady leaves STOPPED in place, so a stop that won the race is not
        // overwritten; draining afterwards is still fine because each replayed call checks READY
        // itself.
        transitionToReady();
        RumLogger.info(TAG, "rum init success");
        // Draining happens after READY is set, so each replayed call passes its own READY check,
        // and no new calls are queued once the state is no longer STARTING.
        drainPendingPublicApiCalls();
    }

    // stop() may run while an async startup is in progress; abort and clean up in that case
    private static boolean continueStartupAfterAsyncStop() {
        if (getRuntimeState() != StartupState.STOPPED) {
            return true;
        }
        safeUninstallCaptureManager();
        safeStopAppContextListening();
        return false;
    }

    /**
     * Logs the failed phase, then under the lock either yields to an earlier stop() or marks
     * FAILED, turns sampling off and drops queued calls; teardown runs outside the lock like in
     * stop().
     */
    private static void handleStartupFailure(String phase, Throwable e) {
        RumLogger.error(TAG, "%s error: %s", phase, e.toString());
        synchronized (stateLock) {
            if (getRuntimeState() == StartupState.STOPPED) {
                return;
            }
            transitionToFailed();
            stateStore.setSampled(false);
            clearPendingPublicApiCalls(phase);
        }
        safeUninstallCaptureManager();
        safeStopAppContextListening();
    }

    private static void transitionToStarting(boolean asyncMode) {
        startupState.set(StartupState.STARTING);
        asyncStartMode.set(asyncMode);
    }

    /**
     * Locked so that READY can never replace STOPPED; clearing the async flag also ends buffering.
     */
    private static void transitionToReady() {
        synchronized (stateLock) {
            if (getRuntimeState() == StartupState.STOPPED) {
                return;
            }
            startupState.set(StartupState.READY);
            asyncStartMode.set(false);
        }
    }

    /**
     * Called only from handleStartupFailure, which already holds stateLock.
     */
    private static void transitionToFailed() {
        startupState.set(StartupState.FAILED);
        asyncStartMode.set(false);
    }

    /**
     * Clears the stored app config as well, so the retried startup fetches and applies a new one
     * instead of reusing stale settings.
     */
    private static void resetFailedStateForRestart() {
        startupState.set(StartupState.IDLE);
        asyncStartMode.set(false);
        stateStore.setSampled(false);
        stateStore.setStopped(false);
        stateStore.setAppConfig(null);
    }

    private static StartupState getRuntimeState() {
        return startupState.get();
    }

    /**
     * STARTING and READY share a message because both mean a start is already in effect.
     */
    private static void logRejectedStart(StartupState currentState) {
        switch (currentState) {
            case STARTING:
            case READY:
                RumLogger.warning(TAG, "rum has been initialized!");
                break;
            case FAILED:
                RumLogger.error(TAG, "rum initialization failed and restart is not supported!");
                break;
            case STOPPED:
                RumLogger.warning(TAG, "rum has been stopped!");
                break;
            default:
                break;
        }
    }

    /**
     * Both serviceId and workspace must be non-empty; serviceId also becomes part of a preferences
     * file name below, and the pattern rejects backslash, slash, colon, asterisk, question mark,
     * double quote, angle brackets and pipe, so "app/1" fails and "app-1" passes.
     */
    private static boolean isValidServiceId() {
        if (TextUtils.isEmpty(stateStore.getServiceId())) {
            return false;
        }
        if (TextUtils.isEmpty(stateStore.getWorkspace())) {
            return false;
        }
        Pattern p = Pattern.compile("[\\\\/:\\*?\"<>|]");
        Matcher m = p.matcher(stateStore.getServiceId());
        return !m.find();
    }

    /**
     * Opens the file named serviceId plus "_rum", for example "shop_rum" for serviceId "shop", the
     * same name the setters write to; it returns null when there is no context or serviceId or the
     * lookup throws.
     */
    private static SharedPreferences getLocalDataPreferences(Context context) {
        if (context == null || TextUtils.isEmpty(stateStore.getServiceId())) {
            return null;
        }
        try {
            return context.getSharedPreferences(stateStore.getServiceId() + "_rum", Context.MODE_PRIVATE);
        } catch (Throwable t) {
            RumLogger.warning(TAG, "getLocalDataPreferences failed: %s", t.getMessage());
            return null;
        }
    }

    /**
     * With no preferences nothing is restored; a missing key yields null, or false for the
     * foreground flag, so the previous run's absent values stay absent.
     */
    private static void restoreLastRuntimeState(SharedPreferences spf) {
        if (spf == null) {
            return;
        }
        stateStore.setLastViewId(spf.getString("view.id", null));
        stateStore.setLastViewName(spf.getString("view.name", null));
        stateStore.setLastSessionId(spf.getString("session.id", null));
        stateStore.setLastUserId(spf.getString("user.id", null));
        stateStore.setLastUserName(spf.getString("user.name", null));
        stateStore.setLastUserTags(spf.getString("user.tags", null));
        stateStore.setNetIp(spf.getString("net.ip", null));
        stateStore.setNetModel(spf.getString("net.model", null));
        stateStore.setProperties(spf.getString("properties", null));
        stateStore.setInForeground(spf.getBoolean("app.in_foreground", false));
    }

    /**
     * Since the executor runs tasks in order on one thread, the latch counts down only after every
     * earlier task has finished; returns false on timeout, or on interrupt after restoring the
     * interrupt flag.
     */
    public static boolean awaitPublicApiTasksForTest(long timeoutMillis) {
        CountDownLatch latch = new CountDownLatch(1);
        publicApiExecutor.execute(() -> latch.countDown());
        try {
            return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Same barrier for initExecutor, so a test can wait for an asynchronous performStartup to
     * finish.
     */
    public static boolean awaitInitTasksForTest(long timeoutMillis) {
        CountDownLatch latch = new CountDownLatch(1);
        initExecutor.execute(() -> latch.countDown());
        try {
            return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Catches Throwable, so both a missing class and a linkage error during loading count as not
     * supported.
     */
    private static boolean isFlutterSupported() {
        try {
            Class.forName("com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A value given through setDeviceId takes priority over the hardware-derived id; before start
     * has stored a context this returns null.
     */
    public static String getDeviceId() {
        if (stateStore == null) {
            return null;
        }
        if (stateStore.getContext() == null) {
            return null;
        }
        if (stateStore.getDeviceId() != null) {
            return stateStore.getDeviceId();
        }
        return DeviceInfo.getInstance(stateStore.getContext()).getHardwareInfo().getDeviceId();
    }

    /**
     * From STARTING, READY or FAILED this moves to STOPPED for good; the store is marked stopped
     * under the lock, and an in-flight async startup notices at its next checkpoint.
     */
    public static void stop() {
        synchronized (stateLock) {
            StartupState currentState = getRuntimeState();
            if (currentState == StartupState.IDLE) {
                RumLogger.warning(TAG, "rum sdk not started");
                return;
            }
            if (currentState == StartupState.STOPPED) {
                RumLogger.warning(TAG, "rum sdk has been stopped");
                return;
            }
            startupState.set(StartupState.STOPPED);
            asyncStartMode.set(false);
            stateStore.setSampled(false);
            stateStore.setStopped(true);
            // Queued calls are discarded rather than replayed, since they could never pass the
            // READY check again.
            clearPendingPublicApiCalls("stop");
        }
        // Teardown runs after the lock is released, so slow uninstall work does not block other
        // threads that need stateLock.
        safeUninstallCaptureManager();
        safeStopAppContextListening();
    }

    /**
     * Allowed in every state but STOPPED, including before start; true selects verbose logging,
     * false info.
     */
    public static void setDebuggable(boolean debuggable) {
        if (!canMutateSdkOptions("setDebuggable")) {
            return;
        }
        stateStore.setLogLevel(debuggable ?
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE : LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO);
    }

    /**
     * Identity setters are blocked while STARTING, when startup is reading these values, and after
     * stop; IDLE, READY and FAILED allow them, so a failed start can be corrected before retrying.
     */
    public static void setWorkspace(String workspace) {
        if (!canMutateStartupIdentity("setWorkspace")) {
            return;
        }
        stateStore.setWorkspace(workspace);
    }

    public static void setServiceId(String serviceId) {
        if (!canMutateStartupIdentity("setServiceId")) {
            return;
        }
        stateStore.setServiceId(serviceId);
    }

    /**
     * Each report API follows the same pattern: buffer while an async start runs, act directly
     * when READY, otherwise only log; buffered attributes are built now, so the replay keeps
     * call-time session, view, user and timestamp values.
     */
    public static void setCustomEvent(String customName, String customValue, String customGroup,
                                      String customSnapshots, Map<String, Object> customExtraInfo) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("setCustomEvent", customName,
                    buildCustomEventAttributes(customName, customValue, customGroup, customSnapshots, customExtraInfo),
                    FeatureGate.CUSTOM_EVENT, false));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("setCustomEvent");
            return;
        }
        CustomSetting.recordCustomEvent(customName, customValue, customGroup, customSnapshots, customExtraInfo);
    }

    /**
     * An empty name becomes "default" both as the buffered event name and as custom.name, and an
     * empty level becomes "info".
     */
    public static void setCustomLog(String customLogContent, String customName, String customLogLevel,
                                    String customSnapshots, Map<String, Object> customExtraInfo) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("setCustomLog",
                    TextUtils.isEmpty(customName) ? "default" : customName,
                    buildCustomLogAttributes(customLogContent, customName, customLogLevel, customSnapshots,
                            customExtraInfo),
                    FeatureGate.CUSTOM_LOG, false));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("setCustomLog");
            return;
        }
        CustomSetting.recordCustomLog(customLogContent, customName, customLogLevel, customSnapshots, customExtraInfo);
    }

    /**
     * The exception's name is used as both type and crash name, and its stack trace string is the
     * message.
     */
    public static void setCustomException(Throwable exception) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("setCustomException",
                    ExceptionUtils.getExceptionName(exception),
                    buildCustomCrashAttributes(ExceptionUtils.getExceptionName(exception),
                            ExceptionUtils.getExceptionName(exception),
                            ExceptionUtils.getStackTraceString(exception)),
                    FeatureGate.CUSTOM_CRASH, false));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("setCustomException");
            return;
        }
        CustomSetting.recordCustomException(ExceptionUtils.getExceptionName(exception),
                ExceptionUtils.getExceptionName(exception), ExceptionUtils.getStackTraceString(exception));
    }

    public static void setCustomException(String type, String crashName, String crashMessage) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("setCustomException", crashName,
                    buildCustomCrashAttributes(type, crashName, crashMessage), FeatureGate.CUSTOM_CRASH, false));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("setCustomException");
            return;
        }
        CustomSetting.recordCustomException(type, crashName, crashMessage);
    }

    /**
     * The buffered path copies the trace context and measuring and freezes the common attributes,
     * so later changes by the caller do not alter the replayed report.
     */
    public static void reportCustomResource(String type, String url, String method, int statusCode,
                                            String errorMessage, boolean success, String provider,
                                            TraceContext traceContext, Measuring measuring) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new CustomResourceCall("reportCustomResource", type, url, method, statusCode,
                    errorMessage, success, provider, traceContext, measuring,
                    buildFrozenCommonAttributes(ClockSync.correctedTimeMillis())));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("reportCustomResource");
            return;
        }
        CustomResourceCapture.reportCustomResource(type, url, method, statusCode, errorMessage,
                success, provider, traceContext, measuring);
    }

    /**
     * The name is kept in the store and also written under "user.name" with apply(), which writes
     * asynchronously; restoreLastRuntimeState reads that key back as the last user name on the
     * next start.
     */
    public static void setUserName(String userName) {
        if (!canMutateSdkOptions("setUserName")) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        stateStore.setUserName(userName);
        SharedPreferences spf = context.getSharedPreferences(stateStore.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (spf != null) {
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("user.name", stateStore.getUserName());
            editor.apply();
        }
    }

    /**
     * This and the following plain setters only block after stop and write the store; nothing is
     * persisted.
     */
    public static void setEnvironment(String env) {
        if (!canMutateSdkOptions("setEnvironment")) {
            return;
        }
        stateStore.setEnvironment(env);
    }

    public static void setAppVersion(String appVersion) {
        if (!canMutateSdkOptions("setAppVersion")) {
            return;
        }
        stateStore.setAppVersion(appVersion);
    }

    public static void setAppFramework(String framework) {
        if (!canMutateSdkOptions("setAppFramework")) {
            return;
        }
        stateStore.setAppFramework(framework);
    }

    public static void setAppChannel(String appChannel) {
        if (!canMutateSdkOptions("setAppChannel")) {
            return;
        }
        stateStore.setAppChannel(appChannel);
    }

    public static void setAppType(String appType) {
        if (!canMutateSdkOptions("setAppType")) {
            return;
        }
        stateStore.setAppType(appType);
    }

    /**
     * Replaces the extra info and persists the store's resulting properties string under
     * "properties", the key restoreLastRuntimeState reads at startup.
     */
    public static void setExtraInfo(Map<String, Object> extraInfo) {
        if (!canMutateSdkOptions("setExtraInfo")) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        stateStore.setExtraInfo(extraInfo);
        SharedPreferences spf = context.getSharedPreferences(stateStore.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (spf != null) {
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("properties", stateStore.getProperties());
            editor.apply();
        }
    }

    /**
     * Goes through the store's addExtraInfo and then persists the resulting properties string
     * under the same "properties" key that setExtraInfo writes.
     */
    public static void addExtraInfo(Map<String, Object> extraInfo) {
        if (!canMutateSdkOptions("addExtraInfo")) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        stateStore.addExtraInfo(extraInfo);
        SharedPreferences spf = context.getSharedPreferences(stateStore.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (spf != null) {
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("properties", stateStore.getProperties());
            editor.apply();
        }
    }

    /**
     * A non-null value here makes getDeviceId return it instead of the hardware-derived id.
     */
    public static void setDeviceId(String deviceId) {
        if (!canMutateSdkOptions("setDeviceId")) {
            return;
        }
        stateStore.setDeviceId(deviceId);
    }

    /**
     * Persists the store's user tags string under "user.tags" after the change, the same key
     * setUserExtraInfo writes.
     */
    public static void addUserExtraInfo(Map<String, Object> extraInfo) {
        if (!canMutateSdkOptions("addUserExtraInfo")) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        stateStore.addUserExtraInfo(extraInfo);
        SharedPreferences spf = context.getSharedPreferences(stateStore.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (spf != null) {
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("user.tags", stateStore.getUserTags());
            editor.apply();
        }
    }

    public static void setUserExtraInfo(Map<String, Object> extraInfo) {
        if (!canMutateSdkOptions("setUserExtraInfo")) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        stateStore.setUserExtraInfo(extraInfo);
        SharedPreferences spf = context.getSharedPreferences(stateStore.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (spf != null) {
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("user.tags", stateStore.getUserTags());
            editor.apply();
        }
    }

    /**
     * The buffered form records subtype "flutter" and is not feature gated; the immediate form
     * goes through CustomSetting.recordFlutterCrash.
     */
    public static void flutterReportException(String type, String causedBy, String message) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("flutterReportException", type,
                    buildExceptionAttributes(type, "flutter", causedBy, message), FeatureGate.NONE, false));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("flutterReportException");
            return;
        }
        CustomSetting.recordFlutterCrash(type, causedBy, message);
    }

    /**
     * Both paths build the same attributes with type as the span name; the buffered one freezes
     * them at call time.
     */
    public static void reportException(String type, String subType, String causedBy, String message) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("reportException", type,
                    buildExceptionAttributes(type, subType, causedBy, message), FeatureGate.NONE, false));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("reportException");
            return;
        }
        OtelTracer.startRootSpan(type, buildExceptionAttributes(type, subType, causedBy, message));
    }

    /**
     * Buffered under the causedBy name with the custom crash gate; when READY it delegates to
     * setCustomException, which checks the state again.
     */
    public static void flutterReportCustomException(String type, String causedBy, String message) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("flutterReportCustomException", causedBy,
                    buildCustomCrashAttributes(type, causedBy, message), FeatureGate.CUSTOM_CRASH, false));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("flutterReportCustomException");
            return;
        }
        setCustomException(type, causedBy, message);
    }

    /**
     * The URL check comes before the state check, so an empty URL is dropped even while buffering.
     */
    public static void flutterReportResource(String url, String method, int connectTime, int responseTime,
                                             String type, long responseDataSize,
                                             String errorCode, String errorMessage,
                                             Map<String, Object> requestHeaders,
                                             Map<String, Object> responseHeaders, String snapshots) {
        if (TextUtils.isEmpty(url)) {
            RumLogger.warning(TAG, "<flutterReportResource> url is null or empty");
            return;
        }
        // Buffered with usePublicApiExecutor set, so the replay also runs on the public API
        // thread, but its attributes were frozen at call time.
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("flutterReportResource", buildFlutterResourceEventName(url),
                    buildFlutterResourceAttributes(url, method, connectTime, responseTime, type, responseDataSize,
                            errorCode, errorMessage, requestHeaders, snapshots),
                    FeatureGate.NONE, true));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("flutterReportResource");
            return;
        }
        RumLogger.debug(TAG, "<flutterReportResource> start");
        RumLogger.debug("AlibabaCloudRUM",
                "<flutterReportResource> url: %s, method: %s, connectTime: %d, responseTime: %d, type: %s, responseDataSize: %d, errorCode: %s, errorMessage: %s, requestHeaders: %s, responseHeaders: %s",
                url, method, connectTime, responseTime, type, responseDataSize, errorCode,
                errorMessage, requestHeaders, responseHeaders);
        // Attributes are built on the executor thread, so the immediate path's timestamp reflects
        // when the task runs rather than when it was submitted.
        publicApiExecutor.execute(
                () -> reportFlutterResourceInternal(url, method, connectTime, responseTime, type, responseDataSize,
                        errorCode, errorMessage, requestHeaders, snapshots));
        RumLogger.debug(TAG, "<flutterReportResource> end");
    }

    /**
     * Rechecks READY because stop() may have run between submission and execution; errors are
     * logged so they do not escape the executor task.
     */
    private static void reportFlutterResourceInternal(String url, String method, int connectTime, int responseTime,
                                                      String type, long responseDataSize,
                                                      String errorCode, String errorMessage,
                                                      Map<String, Object> requestHeaders, String snapshots) {
        if (!isReadyForImmediatePublicApi()) {
            return;
        }
        try {
            OtelTracer.startRootSpan(
                    buildFlutterResourceEventName(url),
                    buildFlutterResourceAttributes(url, method, connectTime, responseTime, type, responseDataSize,
                            errorCode, errorMessage, requestHeaders, snapshots));
        } catch (Throwable e) {
            RumLogger.warning(TAG, "<flutterReportResource> async report failed: %s", e.getMessage());
        }
    }

    /**
     * Keeps only headers named exactly "traceparent", "tracestate" or "sw8" (case-sensitive) and
     * deep-copies their values; with none present no trace attributes are added.
     */
    private static void appendFlutterTraceAttributes(Map<String, Object> attributes, Map<String, Object> requestHeaders) {
        if (requestHeaders == null || requestHeaders.isEmpty()) {
            return;
        }
        RumLogger.debug(TAG, "<flutterReportResource> process trace header start");
        Map<String, Object> traceMap = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : requestHeaders.entrySet()) {
            String key = entry.getKey();
            if (!TextUtils.isEmpty(key) && ("traceparent".equals(key) || "tracestate".equals(key) || "sw8".equals(key))) {
                traceMap.put(key, deepCopyValue(entry.getValue()));
            }
        }
        if (traceMap.isEmpty()) {
            RumLogger.debug(TAG, "<flutterReportResource> process trace header end");
            return;
        }
        String traceId = "";
        String spanId = "";
        // traceparent wins: "00-aaa-bbb-01" splits into fields where index 1 gives trace id "aaa"
        // and index 2 span id "bbb"; sw8 is consulted only when traceparent is not a String.
        Object traceParent = traceMap.get("traceparent");
        if (traceParent instanceof String) {
            String[] traceParentArray = ((String) traceParent).split("-");
            if (traceParentArray.length >= 3) {
                traceId = traceParentArray[1];
                spanId = traceParentArray[2];
            }
        } else {
            Object sw8 = traceMap.get("sw8");
            if (sw8 instanceof String) {
                String[] sw8Array = ((String) sw8).split("-");
                if (sw8Array.length >= 3) {
                    try {
                        // The sw8 fields are Base64-decoded; an invalid field leaves both ids
                        // empty and is only logged.
                        traceId = new String(Base64.decode(sw8Array[1], Base64.NO_WRAP));
                        spanId = new String(Base64.decode(sw8Array[2], Base64.NO_WRAP));
                    } catch (IllegalArgumentException e) {
                        RumLogger.warning(TAG, "<flutterReportResource> failed to decode SW8 header: %s", e.toString());
                    }
                }
            }
        }
        attributes.put("resource.trace_id", traceId);
        // trace_data nests the copied headers plus fixed sampling values and the span id under
        // "headers", serialised to a string attribute.
        JSONObject headerTrace = new JSONObject(traceMap);
        JsonUtils.put(headerTrace, "sample", 100);
        JsonUtils.put(headerTrace, "sampled", true);
        JsonUtils.put(headerTrace, "spanId", spanId);
        JSONObject traceData = new JSONObject();
        JsonUtils.put(traceData, "headers", headerTrace);
        attributes.put("resource.trace_data", traceData.toString());
        attributes.put("times", 1);
        RumLogger.debug(TAG, "<flutterReportResource> process trace header end");
    }

    /**
     * A buffered start records the corrected wall time, System.nanoTime and stable session, user
     * and network attributes at call time; view fields are left out because this call starts the
     * view.
     */
    public static void startView(String viewId, int loadTime, String viewName, String screenType) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(ViewCall.createStartCall("startView", viewId, loadTime, viewName, screenType));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("startView");
            return;
        }
        ViewManager.SingletonHolder.INSTANCE.dispatchViewEvent(viewId, loadTime, true,
                viewName, screenType, null);
    }

    /**
     * A buffered stop keeps only the id, load time, a copy of the map and a monotonic timestamp
     * from ClockSync; no wall time or common attributes are frozen.
     */
    public static void stopView(String viewId, int loadTime, String screenType, Map<String, Object> map) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(ViewCall.createStopCall("stopView", viewId, loadTime, map));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("stopView");
            return;
        }
        ViewManager.SingletonHolder.INSTANCE.dispatchViewEvent(viewId, loadTime, false,
                null, screenType, map);
    }

    /**
     * enter chooses between the start and stop paths, and the screen type is always "flutter".
     */
    public static void flutterReportView(String viewId, int loadTime, boolean enter, String name,
                                         String method, Map<String, Object> map) {
        if (shouldBufferPublicApi()) {
            if (enter) {
                enqueuePendingCall(ViewCall.createStartCall("flutterReportView", viewId, loadTime, name, "flutter"));
            } else {
                enqueuePendingCall(ViewCall.createStopCall("flutterReportView", viewId, loadTime, map));
            }
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("flutterReportView");
            return;
        }
        ViewManager.SingletonHolder.INSTANCE.dispatchViewEvent(viewId, loadTime, enter,
                name, "flutter", map);
    }

    /**
     * Empty type or name is rejected before the state check, so such calls are never buffered.
     */
    public static void flutterReportAction(String type, String name, String info) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(name)) {
            RumLogger.warning("AlibabaCloudRUM", "<flutterReportAction> type or name should not be null or empty");
            return;
        }
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("flutterReportAction", name,
                    buildFlutterActionAttributes(type, name, info), FeatureGate.NONE, false));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("flutterReportAction");
            return;
        }
        OtelTracer.startRootSpan(name, buildFlutterActionAttributes(type, name, info));
    }

    /**
     * Reported under the fixed span name "longtask-flutter" on both paths.
     */
    public static void flutterReportLongTask(String message, String stack) {
        if (shouldBufferPublicApi()) {
            enqueuePendingCall(new SpanEventCall("flutterReportLongTask", "longtask-flutter",
                    buildFlutterLongTaskAttributes(message, stack), FeatureGate.NONE, false));
            return;
        }
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("flutterReportLongTask");
            return;
        }
        OtelTracer.startRootSpan("longtask-flutter", buildFlutterLongTaskAttributes(message, stack));
    }

    /**
     * Never buffered because it must return a value; before READY it returns an empty immutable
     * map.
     */
    public static Map<String, Object> getNetworkTraceConfig() {
        if (!isReadyForImmediatePublicApi()) {
            logPublicApiUnavailable("getNetworkTraceConfig");
            return Collections.emptyMap();
        }
        return ConfigManager.getInstance().getNetworkTraceConfig();
    }

    // during an async startup, public API calls are queued and replayed once the SDK is ready
    private static boolean shouldBufferPublicApi() {
        // A synchronous start is STARTING with the flag false, so calls from other threads during
        // it are not buffered; they log "still starting" and are dropped.
        return asyncStartMode.get() && getRuntimeState() == StartupState.STARTING;
    }

    private static boolean isReadyForImmediatePublicApi() {
        return getRuntimeState() == StartupState.READY;
    }

    private static boolean isSDKActive() {
        return isReadyForImmediatePublicApi();
    }

    /**
     * Picks the message by state; IDLE and STOPPED share the last message.
     */
    private static void logPublicApiUnavailable(String apiName) {
        StartupState state = getRuntimeState();
        if (state == StartupState.FAILED) {
            RumLogger.error("AlibabaCloudRUM", "<" + apiName + "> SDK startup failed");
            return;
        }
        if (state == StartupState.STARTING) {
            RumLogger.error("AlibabaCloudRUM", "<" + apiName + "> SDK is still starting");
            return;
        }
        RumLogger.error("AlibabaCloudRUM", "<" + apiName + "> SDK is not started or has been stopped");
    }

    /**
     * Only STOPPED blocks these options, so they may be set before start, during startup and after
     * a failure.
     */
    private static boolean canMutateSdkOptions(String apiName) {
        if (getRuntimeState() == StartupState.STOPPED) {
            logPublicApiUnavailable(apiName);
            return false;
        }
        return true;
    }

    private static boolean canMutateStartupIdentity(String apiName) {
        StartupState currentState = getRuntimeState();
        if (currentState == StartupState.STARTING) {
            logPublicApiUnavailable(apiName);
            return false;
        }
        if (currentState == StartupState.STOPPED) {
            logPublicApiUnavailable(apiName);
            return false;
        }
        return true;
    }

    /**
     * Polls the oldest entries until the size is below the cap, then offers the new one, so with
     * 256 queued one is dropped and the queue holds 256 again.
     */
    private static void enqueuePendingCall(PendingApiCall pendingCall) {
        if (pendingCall == null) {
            return;
        }
        PendingApiCall dropped;
        while (pendingCalls.size() >= MAX_PENDING_CALLS && (dropped = pendingCalls.poll()) != null) {
            RumLogger.warning(TAG, "pending public api queue full, drop oldest call: %s", dropped.getApiName());
        }
        pendingCalls.offer(pendingCall);
    }

    /**
     * FIFO replay; executeSafely isolates each call, so one throwing call does not stop the rest.
     */
    private static void drainPendingPublicApiCalls() {
        PendingApiCall call;
        while ((call = pendingCalls.poll()) != null) {
            call.executeSafely();
        }
    }

    /**
     * Empties the queue without running anything; the count is used only for the warning.
     */
    private static void clearPendingPublicApiCalls(String reason) {
        int cleared = 0;
        while (pendingCalls.poll() != null) {
            cleared++;
        }
        if (cleared > 0) {
            RumLogger.warning(TAG, "clear pending public api calls, reason=%s, cleared=%d", reason, cleared);
        }
    }

    /**
     * Falls back to CaptureManager.instance when the field is already null; the field is cleared
     * in finally even if uninstall throws.
     */
    private static void safeUninstallCaptureManager() {
        CaptureManager localManager = captureManager != null ? captureManager : CaptureManager.instance;
        if (localManager == null) {
            return;
        }
        try {
            localManager.uninstallAll();
        } catch (Throwable e) {
            RumLogger.warning(TAG, "capture uninstall error: %s", e.toString());
        } finally {
            captureManager = null;
        }
    }

    /**
     * Before start has stored a context there is nothing to stop, so it returns quietly.
     */
    private static void safeStopAppContextListening() {
        Context context = stateStore.getContext();
        if (context == null) {
            return;
        }
        try {
            AppContextHelper.getInstance(context).stopListeners();
        } catch (Throwable e) {
            RumLogger.warning(TAG, "AppContextHelper.stopListening error: %s", e.toString());
        }
    }

    /**
     * Gates are read when a buffered call replays, not when it is queued; NONE always passes.
     */
    private static boolean isFeatureEnabled(FeatureGate featureGate) {
        switch (featureGate) {
            case CUSTOM_EVENT:
                return CustomEventCapture.getEnabled();
            case CUSTOM_LOG:
                return CustomLogCapture.getEnabled();
            case CUSTOM_CRASH:
                return CustomCrashCapture.getEnabled();
            default:
                return true;
        }
    }

    /**
     * Captures session, view, user, properties and network values at this moment, in insertion
     * order; timestamp is always present, and empty values are omitted rather than stored as null
     * or "".
     */
    private static LinkedHashMap<String, Object> buildFrozenCommonAttributes(long timestamp) {
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
        attributes.put("timestamp", timestamp);
        putIfNotEmpty(attributes, "session.id", SessionManager.sessionId);
        putIfNotEmpty(attributes, "view.id", ViewTracker.getViewId());
        putIfNotEmpty(attributes, "view.name", ViewTracker.viewName);
        putIfNotEmpty(attributes, "user.id", stateStore.getUserId());
        putIfNotEmpty(attributes, "user.name", stateStore.getUserName());
        putIfNotEmpty(attributes, "user.tags", stateStore.getUserTags());
        putIfNotEmpty(attributes, "properties", stateStore.getProperties());
        NetworkData networkData = NetworkMonitor.getNetworkData();
        if (networkData != null) {
            putIfNotEmpty(attributes, "net.model", networkData.getConnectionType());
            putIfNotEmpty(attributes, "net.ip", networkData.getLocalAddress());
        }
        return attributes;
    }

    /**
     * Same snapshot minus the timestamp and view fields; returns null instead of an empty map when
     * nothing was set.
     */
    private static LinkedHashMap<String, Object> buildFrozenViewStableAttributes() {
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
        putIfNotEmpty(attributes, "session.id", SessionManager.sessionId);
        putIfNotEmpty(attributes, "user.id", stateStore.getUserId());
        putIfNotEmpty(attributes, "user.name", stateStore.getUserName());
        putIfNotEmpty(attributes, "user.tags", stateStore.getUserTags());
        putIfNotEmpty(attributes, "properties", stateStore.getProperties());
        NetworkData networkData = NetworkMonitor.getNetworkData();
        if (networkData != null) {
            putIfNotEmpty(attributes, "net.model", networkData.getConnectionType());
            putIfNotEmpty(attributes, "net.ip", networkData.getLocalAddress());
        }
        return attributes.isEmpty() ? null : attributes;
    }

    /**
     * Null or empty values are skipped, so absent fields never appear as empty strings.
     */
    private static void putIfNotEmpty(Map<String, Object> attributes, String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        attributes.put(key, value);
    }

    /**
     * The "properties" entry from the common snapshot is replaced with the merged JSON, which may
     * be null.
     */
    private static LinkedHashMap<String, Object> buildCustomEventAttributes(String customName, String customValue,
                                                                            String customGroup, String customSnapshots,
                                                                            Map<String, Object> customExtraInfo) {
        LinkedHashMap<String, Object> attributes = buildFrozenCommonAttributes(ClockSync.correctedTimeMillis());
        attributes.put("event_type", "custom");
        attributes.put("custom.name", customName);
        attributes.put("custom.value", customValue);
        attributes.put("custom.group", customGroup);
        attributes.put("custom.snapshots", customSnapshots);
        attributes.put("custom.parent_type", "event");
        attributes.put("custom.type", "event");
        attributes.put("properties", buildMergedPropertiesJson(customExtraInfo));
        return attributes;
    }

    private static LinkedHashMap<String, Object> buildCustomLogAttributes(String customLogContent, String customName,
                                                                          String customLogLevel, String customSnapshots,
                                                                          Map<String, Object> customExtraInfo) {
        LinkedHashMap<String, Object> attributes = buildFrozenCommonAttributes(ClockSync.correctedTimeMillis());
        attributes.put("event_type", "custom");
        attributes.put("custom.name", TextUtils.isEmpty(customName) ? "default" : customName);
        attributes.put("custom.snapshots", customSnapshots);
        attributes.put("custom.parent_type", "log");
        attributes.put("custom.type", "log");
        attributes.put("custom.log_level", TextUtils.isEmpty(customLogLevel) ? "info" : customLogLevel);
        attributes.put("custom.log_content", customLogContent);
        attributes.put("properties", buildMergedPropertiesJson(customExtraInfo));
        return attributes;
    }

    /**
     * Mapping: type goes to exception.name, crashName to both message and caused_by, and
     * crashMessage to the stack.
     */
    private static LinkedHashMap<String, Object> buildCustomCrashAttributes(String type, String crashName, String crashMessage) {
        LinkedHashMap<String, Object> attributes = buildFrozenCommonAttributes(ClockSync.correctedTimeMillis());
        attributes.put("event_type", "exception");
        attributes.put("custom.type", "exception");
        attributes.put("exception.escaped", Boolean.FALSE);
        attributes.put("exception.type", "custom");
        attributes.put("exception.name", type);
        attributes.put("exception.message", crashName);
        attributes.put("exception.caused_by", crashName);
        attributes.put("exception.stack", crashMessage);
        return attributes;
    }

    /**
     * Unlike the custom crash builder, this marks exception.type "crash" and records a subtype.
     */
    private static LinkedHashMap<String, Object> buildExceptionAttributes(String type, String subType,
                                                                          String causedBy, String stacktrace) {
        LinkedHashMap<String, Object> attributes = buildFrozenCommonAttributes(ClockSync.correctedTimeMillis());
        attributes.put("event_type", "exception");
        attributes.put("exception.escaped", Boolean.FALSE);
        attributes.put("exception.type", "crash");
        attributes.put("exception.subtype", subType);
        attributes.put("exception.name", type);
        attributes.put("exception.message", causedBy);
        attributes.put("exception.caused_by", causedBy);
        attributes.put("exception.stack", stacktrace);
        return attributes;
    }

    private static LinkedHashMap<String, Object> buildFlutterResourceAttributes(String url, String method, int connectTime,
                                                                                int responseTime, String type,
                                                                                long responseDataSize, String errorCode,
                                                                                String errorMessage,
                                                                                Map<String, Object> requestHeaders,
                                                                                String snapshots) {
        // The path becomes resource.name and the host resource.domain, each "" when missing.
        LinkedHashMap<String, Object> attributes = buildFrozenCommonAttributes(ClockSync.correctedTimeMillis());
        Uri uri = Uri.parse(url);
        String resourceName = TextUtils.isEmpty(uri.getEncodedPath()) ? "" : uri.getEncodedPath();
        String resourceHost = TextUtils.isEmpty(uri.getHost()) ? "" : uri.getHost();
        attributes.put("event_type", "resource");
        attributes.put("resource.url", url);
        attributes.put("resource.name", resourceName);
        attributes.put("resource.domain", resourceHost);
        attributes.put("resource.method", TextUtils.isEmpty(method) ? "GET" : method);
        attributes.put("resource.type", TextUtils.isEmpty(type) ? "api" : type);
        // Success is 0 when the parsed error code equals -1, the default, and 1 otherwise.
        attributes.put("resource.success", NumberParser.parseIntOrDefault(errorCode, -1) == -1 ? 0 : 1);
        // Negatives are clamped to 0: connectTime -5 and responseTime 120 give a connect duration
        // of "0", a first byte duration of "120" and a duration of "120".
        attributes.put("resource.size", String.valueOf(Math.max(responseDataSize, 0L)));
        attributes.put("resource.connect_duration", String.valueOf(Math.max(connectTime, 0)));
        attributes.put("resource.first_byte_duration", String.valueOf(Math.max(responseTime, 0)));
        attributes.put("resource.duration",
                String.valueOf(Math.max(responseTime, 0) + Math.max(connectTime, 0)));
        attributes.put("resource.message", TextUtils.isEmpty(errorMessage) ? "" : errorMessage);
        attributes.put("resource.status_code", TextUtils.isEmpty(errorCode) ? "" : errorCode);
        // Headers are copied first, so trace extraction works on a snapshot instead of the
        // caller's map.
        appendFlutterTraceAttributes(attributes, copyMap(requestHeaders));
        if (!TextUtils.isEmpty(snapshots)) {
            attributes.put("resource.snapshots", snapshots);
        }
        return attributes;
    }

    /**
     * Uses the encoded path, without the query, as the span name; a URL whose path is /api/items
     * yields "/api/items", and a URL with no path yields "".
     */
    private static String buildFlutterResourceEventName(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null || TextUtils.isEmpty(uri.getEncodedPath())) {
            return "";
        }
        return uri.getEncodedPath();
    }

    private static LinkedHashMap<String, Object> buildFlutterActionAttributes(String type, String name, String info) {
        LinkedHashMap<String, Object> attributes = buildFrozenCommonAttributes(ClockSync.correctedTimeMillis());
        attributes.put("event_type", "action");
        attributes.put("action.type", type);
        attributes.put("action.name", name);
        attributes.put("action.method_info", info);
        return attributes;
    }

    private static LinkedHashMap<String, Object> buildFlutterLongTaskAttributes(String message, String stack) {
        LinkedHashMap<String, Object> attributes = buildFrozenCommonAttributes(ClockSync.correctedTimeMillis());
        attributes.put("event_type", "longTask");
        attributes.put("longtask.source", "EVENT");
        attributes.put("longtask.type", "fps");
        attributes.put("longtask.message", message);
        attributes.put("longtask.stack", stack);
        return attributes;
    }

    /**
     * Store extra info goes in first and call extra info second, so call keys win: base {a:1,b:2}
     * with call {b:3} gives {a:1,b:3}; returns null when both are empty or conversion fails.
     */
    private static String buildMergedPropertiesJson(Map<String, Object> customExtraInfo) {
        LinkedHashMap<String, Object> mergedInfo = new LinkedHashMap<String, Object>();
        Map<String, Object> baseExtraInfo = stateStore.getExtraInfo();
        if (baseExtraInfo != null) {
            mergedInfo.putAll(copyMap(baseExtraInfo));
        }
        if (customExtraInfo != null) {
            mergedInfo.putAll(copyMap(customExtraInfo));
        }
        if (mergedInfo.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = Utils.mapToJson(mergedInfo);
            return json != null ? json.toString() : null;
        } catch (JSONException e) {
            RumLogger.error(TAG, "buildMergedPropertiesJson error: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Null stays null; entries with null keys are dropped, order is kept and values are
     * deep-copied.
     */
    private static LinkedHashMap<String, Object> copyMap(Map<String, Object> source) {
        if (source == null) {
            return null;
        }
        LinkedHashMap<String, Object> copy = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            copy.put(entry.getKey(), deepCopyValue(entry.getValue()));
        }
        return copy;
    }

    /**
     * Nested maps and lists are rebuilt recursively, with map keys turned into strings (key 7
     * becomes "7"); any other value, including arrays, is returned as is.
     */
    private static Object deepCopyValue(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> nestedCopy = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                nestedCopy.put(String.valueOf(entry.getKey()), deepCopyValue(entry.getValue()));
            }
            return nestedCopy;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                list.add(deepCopyValue(item));
            }
            return list;
        }
        return value;
    }

    /**
     * A null protocol defaults to W3C; if construction throws, the trace context is dropped and
     * the report itself still goes ahead.
     */
    private static TraceContext copyTraceContext(TraceContext traceContext) {
        if (traceContext == null) {
            return null;
        }
        try {
            return new TraceContext(
                    traceContext.getTraceId(),
                    traceContext.getSpanId(),
                    traceContext.getParentSpanId(),
                    traceContext.getSampled(),
                    traceContext.getProtocol() == null ? TraceProtocol.W3C : traceContext.getProtocol());
        } catch (Throwable e) {
            RumLogger.warning(TAG, "copyTraceContext error: %s", e.toString());
            return null;
        }
    }

    /**
     * Copies every timing and size field into a new Measuring, so the buffered report does not
     * share the caller's object.
     */
    private static Measuring copyMeasuring(Measuring measuring) {
        if (measuring == null) {
            return null;
        }
        return new Measuring(
                measuring.getDuration(),
                measuring.getSize(),
                measuring.getConnectDuration(),
                measuring.getSslDuration(),
                measuring.getDnsDuration(),
                measuring.getRedirectDuration(),
                measuring.getFirstByteDuration(),
                measuring.getDownloadDuration());
    }

    private static Context getContext(){
        // fall back to the application context when none has been stored yet
        Context context = stateStore.getContext();
        if(context == null){
            context = ContextUtils.getContext();
        }
        return context;
    }

    /**
     * This and the other two provider setters block only after stop and write through the same
     * singleton as stateStore.
     */
    public static void setOkHttp3ResourceSnapshotProvider(ResourceSnapshotProvider provider) {
        if (!canMutateSdkOptions("setOkHttp3ResourceSnapshotProvider")) {
            return;
        }
        SdkConfig.AppConfigHolder.getInstance().setOkHttp3SnapshotProvider(provider);
    }

    public static void setOkHttp2ResourceSnapshotProvider(ResourceSnapshotProvider provider) {
        if (!canMutateSdkOptions("setOkHttp2ResourceSnapshotProvider")) {
            return;
        }
        SdkConfig.AppConfigHolder.getInstance().setOkHttp2SnapshotProvider(provider);
    }

    public static void setHttpUrlConnectionResourceSnapshotProvider(ResourceSnapshotProvider provider) {
        if (!canMutateSdkOptions("setHttpUrlConnectionResourceSnapshotProvider")) {
            return;
        }
        SdkConfig.AppConfigHolder.getInstance().setHttpUrlConnectionSnapshotProvider(provider);
    }

    /**
     * Deferred custom resource report; data is copied on construction and again on execute, so
     * neither the caller nor downstream code can change the stored snapshot.
     */
    public static final class CustomResourceCall implements PendingApiCall {
        public final String apiName;
        public final String type;
        public final String url;
        public final String method;
        public final int statusCode;
        public final String errorMessage;
        public final boolean success;
        public final String provider;
        public final TraceContext traceContext;
        public final Measuring measuring;
        public final LinkedHashMap<String, Object> frozenSpanAttributes;

        public CustomResourceCall(String apiName, String type, String url, String method,
                                  int statusCode, String errorMessage, boolean success, String provider,
                                  TraceContext traceContext, Measuring measuring,
                                  Map<String, Object> frozenSpanAttributes) {
            this.apiName = apiName;
            this.type = type;
            this.url = url;
            this.method = method;
            this.statusCode = statusCode;
            this.errorMessage = errorMessage;
            this.success = success;
            this.provider = provider;
            this.traceContext = copyTraceContext(traceContext);
            this.measuring = copyMeasuring(measuring);
            this.frozenSpanAttributes = copyMap(frozenSpanAttributes);
        }

        @Override
        public String getApiName() {
            return apiName;
        }

        /**
         * Skips silently unless READY, because stop() or a failure may come before the replay.
         */
        @Override
        public void execute() {
            if (!isReadyForImmediatePublicApi()) {
                return;
            }
            CustomResourceCapture.reportCustomResourceWithAttributes(
                    type,
                    url,
                    method,
                    statusCode,
                    errorMessage,
                    success,
                    provider,
                    copyTraceContext(traceContext),
                    copyMeasuring(measuring),
                    copyMap(frozenSpanAttributes));
        }
    }

    /**
     * Deferred view start or stop; enter selects which ViewManager entry point replays it.
     */
    public static final class ViewCall implements PendingApiCall {
        public final String apiName;
        public final String viewId;
        public final int loadTime;
        public final boolean enter;
        public final String viewName;
        public final String screenType;
        public final LinkedHashMap<String, Object> attributes;
        /**
         * Corrected wall-clock time of the start call; stop calls store 0.
         */
        public final long eventTimestamp;
        /**
         * Nanosecond timestamp taken at call time, so replayed view durations reflect when the app
         * made the call, not when the queue drained.
         */
        public final long eventNanoTime;
        public final LinkedHashMap<String, Object> frozenStableCommonAttributes;

        public ViewCall(String apiName, String viewId, int loadTime, boolean enter,
                        String viewName, String screenType, Map<String, Object> attributes,
                        long eventTimestamp, long eventNanoTime,
                        Map<String, Object> frozenStableCommonAttributes) {
            this.apiName = apiName;
            this.viewId = viewId;
            this.loadTime = loadTime;
            this.enter = enter;
            this.viewName = viewName;
            this.screenType = screenType;
            this.attributes = copyMap(attributes);
            this.eventTimestamp = eventTimestamp;
            this.eventNanoTime = eventNanoTime;
            this.frozenStableCommonAttributes = copyMap(frozenStableCommonAttributes);
        }

        /**
         * Freezes wall time, nano time and stable attributes now, so a late replay still reports
         * the original moment.
         */
        public static ViewCall createStartCall(String apiName, String viewId, int loadTime,
                                               String viewName, String screenType) {
            return new ViewCall(
                    apiName,
                    viewId,
                    loadTime,
                    true,
                    viewName,
                    screenType,
                    null,
                    ClockSync.correctedTimeMillis(),
                    System.nanoTime(),
                    buildFrozenViewStableAttributes());
        }

        public static ViewCall createStopCall(String apiName, String viewId, int loadTime,
                                              Map<String, Object> attributes) {
            return new ViewCall(
                    apiName,
                    viewId,
                    loadTime,
                    false,
                    null,
                    null,
                    attributes,
                    0L,
                    ClockSync.monotonicNanos(),
                    null);
        }

        @Override
        public String getApiName() {
            return apiName;
        }

        /**
         * Skips unless READY; start and stop replay through different ViewManager methods with
         * fresh copies of the stored maps.
         */
        @Override
        public void execute() {
            if (!isReadyForImmediatePublicApi()) {
                return;
            }
            if (enter) {
                ViewManager.startViewEvent(
                        viewId,
                        loadTime,
                        viewName,
                        screenType,
                        eventTimestamp,
                        eventNanoTime,
                        copyMap(frozenStableCommonAttributes));
                return;
            }
            ViewManager.stopView(viewId, loadTime, eventNanoTime, copyMap(attributes));
        }
    }

    /**
     * Deferred report replayed as a root span under eventName with the frozen attributes, subject
     * to featureGate.
     */
    public static final class SpanEventCall implements PendingApiCall {
        public final String apiName;
        public final String eventName;
        public final LinkedHashMap<String, Object> attributes;
        public final FeatureGate featureGate;
        /**
         * When true the replay is posted to publicApiExecutor instead of running on the draining
         * thread.
         */
        public final boolean usePublicApiExecutor;

        /**
         * Defaults to running on the draining thread.
         */
        public SpanEventCall(String apiName, String eventName, Map<String, Object> attributes,
                             FeatureGate featureGate) {
            this(apiName, eventName, attributes, featureGate, false);
        }

        public SpanEventCall(String apiName, String eventName, Map<String, Object> attributes,
                             FeatureGate featureGate, boolean usePublicApiExecutor) {
            this.apiName = apiName;
            this.eventName = eventName;
            this.attributes = copyMap(attributes);
            this.featureGate = featureGate;
            this.usePublicApiExecutor = usePublicApiExecutor;
        }

        @Override
        public String getApiName() {
            return apiName;
        }

        @Override
        public void execute() {
            // Checked here and again inside the task, since an executor task may run after the
            // state or gate has changed.
            if (!isReadyForImmediatePublicApi() || !isFeatureEnabled(featureGate)) {
                return;
            }
            Runnable runnable = () -> {
                // state may change before the executor runs the task
                if (isReadyForImmediatePublicApi() && isFeatureEnabled(featureGate)) {
                    OtelTracer.startRootSpan(eventName, copyMap(attributes));
                }
            };
            if (usePublicApiExecutor) {
                publicApiExecutor.execute(runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Contract for deferred calls; getApiName names the call in drop and failure logs.
     */
    public interface PendingApiCall {
        String getApiName();

        void execute();

        /**
         * Catches Throwable so a failing replay is logged and the drain moves on to the next call.
         */
        default void executeSafely() {
            try {
                execute();
            } catch (Throwable e) {
                RumLogger.error(TAG, "%s drain failed: %s", getApiName(), e.toString());
            }
        }
    }

    /**
     * Selects which capture's enabled flag must be on when a buffered call replays; NONE is never
     * gated.
     */
    public enum FeatureGate {
        NONE,
        CUSTOM_EVENT,
        CUSTOM_LOG,
        CUSTOM_CRASH
    }

    /**
     * IDLE goes to STARTING via start, then READY or FAILED; FAILED returns to IDLE on the next
     * start, and stop moves any non-IDLE state to STOPPED, which is final.
     */
    public enum StartupState {
        IDLE,
        STARTING,
        READY,
        FAILED,
        STOPPED
    }
}
