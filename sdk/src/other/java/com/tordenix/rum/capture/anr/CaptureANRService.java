/*
 * Detects ANRs in this process in two ways: a main-thread heartbeat that a background watchdog
 * checks, and a SIGQUIT handler registered through native code. onInstall stamps the heartbeat,
 * starts a runnable that refreshes it every second on the main looper, and schedules a check every
 * 2 s. When the heartbeat is older than 5 s, the check asks ActivityManager whether this pid is
 * marked NOT_RESPONDING. Both paths share mainThreadLastUpdateTime and isMainThreadBlocked, which
 * keep one stall from being reported again and again. A report gathers thread, CPU and memory text
 * and goes to CaptureANRPipeline, and onUninstall stops both loops.
 */
package com.tordenix.rum.capture.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.core.model.thread.ThreadUtils;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CaptureANRService extends BaseCaptureService {

    private static final String TAG = "CaptureANRService";

    static {
        // The static initializer loads the native library before the native method can be called.
        // If the library is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("anrmonitor");
    }

    // Detection interval and timeout
    private static final long CHECK_INTERVAL_MS = 2000;  // 2秒检查一次
    /**
     * The threshold is larger than both the 1 s heartbeat and the 2 s check interval. For example,
     * if the last beat is at 10000 ms, the checks at 12000 and 14000 pass, and the check at 16000
     * sees a 6000 ms gap and reacts.
     */
    private static final long ANR_THRESHOLD_MS = 5000;   // 5秒无响应视为ANR

    private final Context context;
    private final Handler mainThreadHandler;
    private ScheduledExecutorService executor;
    /**
     * Becomes true once a stall is reported and goes back to false only when a watchdog tick sees
     * a fresh heartbeat. This is what stops repeat reports during one stall.
     */
    private final AtomicBoolean isMainThreadBlocked = new AtomicBoolean(false);
    /**
     * Holds the elapsedRealtime of the last heartbeat. It stays 0 until onInstall stamps it.
     */
    private final AtomicLong mainThreadLastUpdateTime = new AtomicLong(0);

    /**
     * The most recently constructed instance. The static SIGQUIT callback reaches the shared state
     * through it.
     */
    private static CaptureANRService sInstance;

    public static CaptureANRService newInstance(Options options, AlibabaCloudOTel otel) {
        return new CaptureANRService(options, otel);
    }

    public CaptureANRService(Options options, AlibabaCloudOTel otel) {
        super(options, otel, new CaptureANRPipeline(options, otel));
        this.context = options.getContext();
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newScheduledThreadPool(1);
        sInstance = this;
    }

    private static native boolean registerSigQuitHandler();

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
        Logger.verbose(TAG, "start install");
        // The native result is ignored. The heartbeat is stamped before the watchdog starts;
        // otherwise a timestamp of 0 would make the first check see a huge gap.
        registerSigQuitHandler();
        mainThreadLastUpdateTime.set(SystemClock.elapsedRealtime());
        startMainThreadHeartbeat();
        startWatchDogThread();
        Logger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        Logger.verbose(TAG, "start uninstall");
        if (executor != null) {
            executor.shutdown();
        }
        // Removing every pending message drops the reposted heartbeat, which ends its loop.
        mainThreadHandler.removeCallbacksAndMessages(null);
        Logger.verbose(TAG, "end uninstall");
    }

    private void startMainThreadHeartbeat() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mainThreadLastUpdateTime.set(SystemClock.elapsedRealtime());
                // The runnable reposts itself, and it runs only while the main looper handles
                // messages. A blocked main thread therefore stops refreshing the timestamp.
                mainThreadHandler.postDelayed(this, 1000);  // 每秒更新一次心跳
            }
        });
    }

    private void startWatchDogThread() {
        // onUninstall shuts the executor down, and a shut-down executor rejects new tasks, so a
        // reinstall needs a fresh executor.
        if (executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(1);
        }
        // With a fixed delay, the next check starts 2 s after the previous one ends, so a slow
        // ActivityManager query never overlaps another check.
        executor.scheduleWithFixedDelay(this::checkMainThreadStatus, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void checkMainThreadStatus() {
        long currentTime = SystemClock.elapsedRealtime();
        long lastUpdateTime = mainThreadLastUpdateTime.get();
        if (currentTime - lastUpdateTime > ANR_THRESHOLD_MS) {
            if (!isMainThreadBlocked.get()) {
                checkProcessANRStatus();
            }
        } else {
            // A fresh heartbeat re-arms detection for the next stall.
            isMainThreadBlocked.set(false);
        }
    }

    /**
     * Reports only when the system has already flagged this pid as NOT_RESPONDING. Otherwise the
     * flag stays false and the next stale tick queries again.
     */
    void checkProcessANRStatus() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.ProcessErrorStateInfo> processErrorList = am.getProcessesInErrorState();
            if (processErrorList != null) {
                for (ActivityManager.ProcessErrorStateInfo processError : processErrorList) {
                    if (processError.pid == android.os.Process.myPid() && processError.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {

                        Log.e(TAG, "ANR detected in process: " + processError.processName);
                        isMainThreadBlocked.set(true);
                        collectAndReportANR();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // If the query fails, the flag stays unchanged, so the next tick retries.
            Log.e(TAG, "Error checking ANR status", e);
        }
    }

    private void collectAndReportANR() {
        ANRInfo anrInfo = new ANRInfo();
        // The report uses wall-clock time, while stall measurement uses the monotonic
        // elapsedRealtime, which clock changes do not affect.
        anrInfo.timeStamp = System.currentTimeMillis();
        anrInfo.processName = context.getPackageName();
        anrInfo.pid = android.os.Process.myPid();

        try {
            // Collection runs on the calling watchdog or signal thread, because the main thread is
            // stuck.
            anrInfo.threadDump = getThreadDump();
            anrInfo.cpuInfo = getCPUInfo();
            anrInfo.memoryInfo = getMemoryInfo();

            ((CaptureANRPipeline) pipeline).onANRDetected(anrInfo);
        } catch (Exception e) {
            Log.e(TAG, "Error collecting ANR information", e);
        }
    }

    private String getThreadDump() {
        return ThreadUtils.getAllStackTraceString(ThreadUtils.extractAllThreadsToBeans(Thread.currentThread()));
    }

    private String getCPUInfo() {
        StringBuilder cpuInfo = new StringBuilder();
        try {
            // Reads /proc/cpuinfo line by line. On an IOException it returns whatever was read so
            // far, which may be empty.
            BufferedReader reader = new BufferedReader(
                    new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                cpuInfo.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Error reading CPU info", e);
        }
        return cpuInfo.toString();
    }

    private String getMemoryInfo() {
        StringBuilder memInfo = new StringBuilder();
        // Fills mi with this process's memory figures. The totals are reported in KB.
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);

        memInfo.append("Total PSS: ").append(mi.getTotalPss()).append("KB\n");
        memInfo.append("Total Private Dirty: ").append(mi.getTotalPrivateDirty()).append("KB\n");
        memInfo.append("Total Shared Dirty: ").append(mi.getTotalSharedDirty()).append("KB\n");

        return memInfo.toString();
    }

    public static void onSigQuitReceived() {
        Log.i(TAG, "SIGQUIT signal received");
        // Reports only when an instance exists, the heartbeat is more than 5 s old, and
        // compareAndSet flips the flag from false to true. If the watchdog already reported this
        // stall, nothing is reported here.
        if (sInstance != null && SystemClock.elapsedRealtime() - sInstance.mainThreadLastUpdateTime.get() > ANR_THRESHOLD_MS
                && sInstance.isMainThreadBlocked.compareAndSet(false, true)) {
            sInstance.collectAndReportANR();
        }
    }

}
