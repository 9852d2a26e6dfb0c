/*
 * Detects when the current process stops responding and reports it as a span. A task on the main
 * looper refreshes lastHeartbeat every second. A single-thread scheduler runs checkAnr every two
 * seconds, and when the heartbeat is more than five seconds old it asks ActivityManager whether
 * this process is NOT_RESPONDING. If it is, thread, CPU, memory, session, view, user and network
 * data are gathered into an AnrInfo and passed to the capture pipeline. onInstall must run first:
 * it loads the native library, registers the signal handler, seeds the heartbeat, starts both
 * loops, then reports any ANR saved in SharedPreferences; onUninstall stops both loops.
 */
package com.tordenix.rum.capture.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.anr.AnrCapturePipeline;
import com.tordenix.rum.android.sdk.anr.AnrInfo;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.thread.ThreadUtils;
import com.tordenix.rum.android.sdk.y0.ViewTracker;
import com.tordenix.rum.android.sdk.z0.NetworkMonitor;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.core.model.thread.ThreadBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.TestOnly;

public class CaptureANRService extends BaseCaptureService {
    /**
     * Heartbeat age, in elapsedRealtime milliseconds, above which a stall counts as a possible
     * ANR; the comparison is strict, so exactly 5000 ms does not qualify.
     */
    public static final long ANR_THRESHOLD_MS = 5000;
    /**
     * Serves as both the initial delay and the fixed delay between checkAnr runs, so a stall is
     * noticed at the first check after the 5-second mark, up to about 2 seconds late.
     */
    public static final long ANR_CHECK_INTERVAL_MS = 2000;
    public static final String TAG = "CaptureANRService";

    public final Context context;
    public final Handler mainHandler;
    public ScheduledExecutorService scheduler;
    /**
     * Set when checkProcessErrorState collects an ANR and cleared by checkAnr once the heartbeat
     * is fresh again, so one continuous stall yields one collection from that path.
     */
    public final AtomicBoolean anrDetected = new AtomicBoolean(false);
    /**
     * elapsedRealtime of the latest main-looper heartbeat; it is written on the main thread and
     * read on the scheduler thread, hence atomic.
     */
    public final AtomicLong lastHeartbeat = new AtomicLong(0);

    /**
     * onSigQuitReceived reaches the service only through this static reference.
     */
    public static CaptureANRService instance;

    /**
     * Volatile so a load done on one thread is seen by others; it keeps loadNativeLibrary from
     * loading twice.
     */
    public static volatile boolean nativeLibraryLoaded = false;

    public interface LibraryLoader {
        void loadLibrary(String libName) throws UnsatisfiedLinkError;
    }

    public static class DefaultLibraryLoader implements LibraryLoader {
        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError {
            System.loadLibrary(libName);
        }
    }
    /**
     * loadNativeLibrary goes through this field, so tests can swap in a loader that never calls
     * System.loadLibrary.
     */
    public static LibraryLoader loader = new DefaultLibraryLoader();

    // 测试时可用此方法替换loader
    @TestOnly
    public static void setLoader(LibraryLoader customLoader) {
        loader = customLoader;
    }
    // 测试时可用此方法恢复默认loader
    @TestOnly
    public static void resetLoader() {
        loader = new DefaultLibraryLoader();
    }

    @TestOnly
    public static void resetNativeLibraryLoaded() {
        nativeLibraryLoaded = false;
    }

    /**
     * Loads anrmonitor at most once per process. On failure it logs and rethrows the
     * UnsatisfiedLinkError and leaves the flag false, so a later call tries again.
     */
    public static void loadNativeLibrary() {
        if (nativeLibraryLoaded) {
            return;
        }
        try {
            loader.loadLibrary("anrmonitor");
            nativeLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            RumLogger.error(TAG, "loadLibrary anrmonitor error: " + e.getMessage());
            throw e;
        }
    }
    /**
     * Implemented in the anrmonitor library, so loadNativeLibrary must have succeeded before this
     * is called.
     */
    private native static boolean registerSigQuitHandler();

    public static CaptureANRService create(SdkConfig sdkConfig, OtelTracer oTelExporter) {
        return new CaptureANRService(sdkConfig, oTelExporter);
    }

    public CaptureANRService(SdkConfig sdkConfig, OtelTracer oTelExporter) {
        // The pipeline created here is the one collectAnrInfo later casts back to
        // AnrCapturePipeline.
        super(sdkConfig,oTelExporter , new AnrCapturePipeline(sdkConfig,oTelExporter));
        this.context = sdkConfig.getContext();

        // Bound to the main looper so heartbeats run on the thread whose stalls are being
        // measured.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.scheduler = Executors.newScheduledThreadPool(1);



        // Published for onSigQuitReceived; a newer instance replaces an older one.
        instance = this;
    }
    @TestOnly
    public static CaptureANRService getInstance() {
        return instance;
    }

    @TestOnly
    public static void clearInstance() {
        instance = null;
    }

    @Override
    public String captureName() {
        return "anr";
    }

    @Override
    public String captureType() {
        return "anr";
    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start install");
        // This throws on failure, so none of the later install steps run if the library is
        // missing.
        loadNativeLibrary();
        registerSigQuitHandler();
        // Seeds the heartbeat before the checker starts. Left at 0, the first check would compare
        // against boot time: for example 600000 minus 0 exceeds 5000 and would query the process
        // state for no reason.
        lastHeartbeat.set(SystemClock.elapsedRealtime());
        postHeartbeat();
        scheduleAnrCheck();
        // Runs last, after monitoring is live, to report an ANR saved in preferences.
        restorePendingAnr();
        RumLogger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start uninstall");

        if (scheduler != null) {
            // shutdown stops further checks; scheduleAnrCheck replaces a shut-down scheduler, so a
            // later install can start checking again.
            scheduler.shutdown();
        }
        // A null token removes every pending callback, which also ends the self-reposting
        // heartbeat chain.
        mainHandler.removeCallbacksAndMessages(null);

        RumLogger.verbose(TAG, "end uninstall");
    }

    /**
     * Starts a main-looper task that refreshes lastHeartbeat and then re-queues itself 1000 ms
     * later. While the main thread is blocked the task cannot run and lastHeartbeat ages, which is
     * exactly what checkAnr measures. Calling this twice starts two chains.
     */
    public final void postHeartbeat() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                lastHeartbeat.set(SystemClock.elapsedRealtime());
                mainHandler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * A shut-down executor rejects new tasks, so one shut down by an earlier uninstall is replaced
     * before scheduling.
     */
    public final void scheduleAnrCheck() {
        if (scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        scheduler.scheduleWithFixedDelay(this::checkAnr, ANR_CHECK_INTERVAL_MS, ANR_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the scheduler thread. Example: heartbeat at 10000 ms and now 16000 ms gives a delta
     * of 6000, which exceeds 5000, so the process state is queried unless an ANR was already
     * collected. A delta of 3000 instead clears anrDetected, so the next stall can be reported.
     */
    public final void checkAnr() {
        long delta = SystemClock.elapsedRealtime() - lastHeartbeat.get();
        if (delta > ANR_THRESHOLD_MS) {
            if (!anrDetected.get()) {
                checkProcessErrorState();
            }
        } else {
            anrDetected.set(false);
        }
    }
    /**
     * An ANR is confirmed only when the system lists this pid as NOT_RESPONDING; a long stall the
     * system has not flagged collects nothing, and the next check asks again. Exceptions are
     * logged and swallowed because an exception escaping a fixed-delay task would cancel its later
     * runs.
     */
    public void checkProcessErrorState() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.ProcessErrorStateInfo> errors = am.getProcessesInErrorState();
            // A null list means no process is in an error state.
            if (errors == null) return;
            for (ActivityManager.ProcessErrorStateInfo info : errors) {
                if (info.pid == Process.myPid() && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    RumLogger.error(TAG, "ANR detected in process: " + info.processName);
                    // The flag is set before collecting so that later checks during the same stall
                    // skip the query.
                    anrDetected.set(true);
                    collectAnrInfo();
                    return;
                }
            }
        } catch (Exception e) {
            RumLogger.error(TAG, "Error checking ANR status", e);
        }
    }

    /**
     * Timestamp, package name and pid are filled before the try block. Any exception in the rest
     * is logged and the pipeline is not called, so that ANR is dropped. Runs on the caller's
     * thread: the scheduler thread from checkProcessErrorState, or whichever thread calls
     * onSigQuitReceived.
     */
    public final void collectAnrInfo() {
        AnrInfo anrInfo = new AnrInfo();
        // Uses ClockSync's corrected wall time rather than elapsedRealtime, so the stored value is
        // an absolute time.
        anrInfo.timestamp = ClockSync.correctedTimeMillis();
        anrInfo.processName = context.getPackageName();
        anrInfo.pid = Process.myPid();
        try {
            attachThreadInfo(anrInfo);
            anrInfo.cpuInfo = readCpuInfo();
            anrInfo.memoryInfo = readMemoryInfo();
            anrInfo.sessionId = SessionManager.sessionId;
            anrInfo.viewId = ViewTracker.viewId;
            anrInfo.viewName = ViewTracker.viewName;
            anrInfo.userId = SdkConfig.AppConfigHolder.getInstance().getUserId();
            anrInfo.userName = SdkConfig.AppConfigHolder.getInstance().getUserName();
            anrInfo.userTags = SdkConfig.AppConfigHolder.getInstance().getUserTags();
            anrInfo.properties = SdkConfig.AppConfigHolder.getInstance().getProperties();
            NetworkData networkData = NetworkMonitor.getNetworkData();
            if(networkData != null){
                anrInfo.netType = networkData.getConnectionType();
                anrInfo.netIp = networkData.getLocalAddress();
            }
            ((AnrCapturePipeline) pipeline).onAnrDetected(anrInfo);
        } catch (Exception e) {
            RumLogger.error(TAG, "Error collecting ANR information", e);
        }
    }

    /**
     * Dumps threads through ThreadUtils relative to the calling thread, which is the scheduler
     * thread when reached from checkAnr. The message names the first dumped thread and stays unset
     * when no threads are returned.
     */
    public final void attachThreadInfo(AnrInfo anrInfo) {
        ThreadBean[] threadBeans = ThreadUtils.getThreadBeans(Thread.currentThread());
        anrInfo.threadDump = ThreadUtils.toJsonString(threadBeans);
        if (threadBeans.length > 0) {
            anrInfo.message = "sleeping on " + ThreadUtils.getThreadName(threadBeans[0]);
        }
    }

    /**
     * Copies /proc/cpuinfo line by line with newline separators. On an IOException it returns
     * whatever was read before the failure, possibly an empty string.
     */
    public final String readCpuInfo() {
        StringBuilder cpuInfo = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                cpuInfo.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            RumLogger.error(TAG, "Error reading CPU info", e);
        }
        return cpuInfo.toString();
    }

    /**
     * Reports the current process's total PSS, private dirty and shared dirty from
     * Debug.MemoryInfo, one line each, in KB.
     */
    public final String readMemoryInfo() {
        StringBuilder memoryInfo = new StringBuilder();
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);

        memoryInfo.append("Total PSS: ").append(info.getTotalPss()).append("KB\n");
        memoryInfo.append("Total Private Dirty: ").append(info.getTotalPrivateDirty()).append("KB\n");
        memoryInfo.append("Total Shared Dirty: ").append(info.getTotalSharedDirty()).append("KB\n");

        return memoryInfo.toString();
    }

    /**
     * Static so it can be invoked without a reference to the service. It collects only when an
     * instance exists and the heartbeat is more than 5000 ms old, and it neither reads nor sets
     * anrDetected.
     */
    public static void onSigQuitReceived() {
        RumLogger.info(TAG, "SIGQUIT signal received");
        if (instance != null && SystemClock.elapsedRealtime() - instance.lastHeartbeat.get() > ANR_THRESHOLD_MS) {
            instance.collectAnrInfo();
        }
    }

    /**
     * The preferences file name is the base-class settings' service id followed by "_rum", and the
     * saved report sits under the key localAnr.
     */
    public final void restorePendingAnr() {
        String anrJSON = null;
        String applicationId = settings.getServiceId();
        String anrSharedPreferencesFileName = applicationId + "_rum";
        SharedPreferences sharedPreferences = settings.getContext().getSharedPreferences(anrSharedPreferencesFileName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            anrJSON = sharedPreferences.getString("localAnr", null);
        } else {
            RumLogger.error(TAG,  "getAnrJSONFile error " + "SharedPreferences is null");
            return;
        }
        // TextUtils.isEmpty covers both a missing key (null) and an empty stored value.
        if (!TextUtils.isEmpty(anrJSON)) {
            try {
                AnrInfo anrInfo = AnrInfo.fromJson(anrJSON);
                if (anrInfo != null) {
                    reportAnr(anrInfo);
                    // The entry is removed only after reportAnr returns. A parse exception, a null
                    // result or a failing report leaves it stored, so it is retried on the next
                    // install.
                    sharedPreferences.edit().remove("localAnr").apply();
                }
            } catch (Exception e) {
                RumLogger.error(TAG, "Error parsing ANR data: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sends the ANR as an "ANR" exception span, with the LinkedHashMap keeping attributes in the
     * order written. The message fills both exception.caused_by and exception.message, and the net
     * attributes are added only when they are non-null.
     */
    public final void reportAnr(AnrInfo anrInfo) {
        OtelTracer.startSpan("ANR", new LinkedHashMap<String, Object>() {{
            put("session.id", anrInfo.getSessionId());
            put("timestamp", anrInfo.getTimestamp());
            put("event_type", "exception");
            put("exception.type", "anr");
            put("exception.caused_by", anrInfo.getMessage());
            put("exception.name", anrInfo.getName());
            put("exception.stack", anrInfo.getThreadDump());
            put("exception.snapshots", anrInfo.getSnapshots());
            put("view.id", anrInfo.viewId);
            put("view.name", anrInfo.viewName);
            put("user.id", anrInfo.userId);
            put("user.name", anrInfo.userName);
            put("user.tags", anrInfo.userTags);
            put("properties", anrInfo.properties);
            put("exception.message", anrInfo.getMessage());
            if(anrInfo.netType != null){
                put("net.model", anrInfo.netType);
            }
            if(anrInfo.netIp != null){
                put("net.ip",anrInfo.netIp);
            }
        }}, true, true);
    }

    @TestOnly
    public Handler getMainHandler() {return mainHandler;}
    @TestOnly
    public ScheduledExecutorService getScheduler() {return scheduler;}
    @TestOnly
    public AtomicBoolean getAnrDetected() {return anrDetected;}
    @TestOnly
    public AtomicLong getLastHeartbeat() {return lastHeartbeat;}
}
