/*
 * Installs native crash capture. onInstall hands the work to the service's own single background
 * thread. That thread creates the crash folder under the app files directory, initializes
 * BreakpadInit on it, collects the dumps present there, posts their reporting to the main thread
 * and deletes the files. reportNativeCrash turns one NativeCrashInfo, plus the current session,
 * view, user and network settings, into an exception event for OTelExporter. onUninstall shuts the
 * thread down.
 */
package com.tordenix.rum.capture.nativecrash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OTelExporter;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.TestOnly;
import org.json.JSONArray;

public class CaptureNativeCrashService extends BaseCaptureService {

    public static final String TAG = "CaptureNativeCrashService";
    public final Context context;
    public ExecutorService executor;

    {
        // Each instance has one worker thread, which keeps the install steps in order. Anything
        // thrown out of a task, such as the UnsatisfiedLinkError from initBreakpad, reaches this
        // handler and is only logged.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setUncaughtExceptionHandler((t, e) -> {
                RumLogger.error(TAG, "Uncaught exception in native crash service");
            });
            return thread;
        });
    }


    public static CaptureNativeCrashService create(SdkConfig settings, OTelExporter exporter) {
        return new CaptureNativeCrashService(settings, exporter);
    }

    public CaptureNativeCrashService(SdkConfig settings, OTelExporter exporter) {
        super(settings, exporter);
        this.context = settings.getContext();
    }

    private void prepareCrashDirectory() {
        // The folder is the configured storage path plus /crash, inside the app's files directory.
        File crashDir = new File(context.getFilesDir(), SdkConfig.AppConfigHolder.getInstance().getStoragePath() + "/crash");
        if (!crashDir.exists()) {
            if(!ensureDirectory(crashDir, 3)){
                RumLogger.error(TAG, "Failed to create crash directory after max retries");
                // Without the folder, breakpad is not initialized and no dumps are read.
                return;
            }
        }

        String crashDirPath = crashDir.getAbsolutePath();
        BreakpadInit.initBreakpad(crashDirPath);
        // Up to 3 retries, 500 ms apart, which gives at most 4 attempts.
        if(!processCrashFiles(crashDirPath, 3,500L)){
            RumLogger.error(TAG, "Failed to process native crash after max retries.");
        }
    }

    @TestOnly
    public ExecutorService getExecutor() {
        return executor;
    }

    @TestOnly
    public Context getContext() {
        return context;
    }

    public final boolean ensureDirectory(File crashDir, int maxRetry) {
        // The bound is inclusive: maxRetry 3 gives up to 4 mkdirs attempts, with a 1 s sleep after
        // each failure, including the last one.
        for (int i = 0; i <= maxRetry; i++) {
            try {
                if (crashDir.mkdirs()) {
                    return true;
                }
                RumLogger.error(TAG,"create crash dir failed");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying, then returns false.
                Thread.currentThread().interrupt();
                RumLogger.error(TAG, "Interrupted while creating directory");
                break;
            } catch (Exception e) {
                RumLogger.error(TAG, "Error creating crash directory");
            }
        }
        return false;
    }

    /**
     * 处理crash文件
     * @param crashDirPath crash 文件所在目录
     * @param maxRetry 最大重试次数
     * @param delay 重试间隔（毫秒）
     * @return 是否处理成功
     */
    public final boolean processCrashFiles(String crashDirPath, int maxRetry, long delay) {
        boolean isSuc=false;
        int retry=0;
        // Repeats until one pass finishes without an exception. With maxRetry 3 and delay 500
        // there are at most 4 passes and 3 sleeps of 500 ms.
        while (!isSuc && retry <= maxRetry) {
            try {
                List<NativeCrashInfo> crashList = BreakpadInit.collectCrashes(crashDirPath);
                if (crashList != null && !crashList.isEmpty()) {
                    Handler handler=new Handler(Looper.getMainLooper());
                    // Reporting runs later on the main thread from the list already parsed, so
                    // deleting the files right after does not lose those crashes.
                    handler.post(()-> {
                        for (NativeCrashInfo c : crashList) {
                            reportNativeCrash(c);
                        }
                    });
                }
                // A failed delete is only logged, and the pass still counts as success.
                if (!BreakpadInit.deleteCrashFiles(crashDirPath)) {
                    RumLogger.error(TAG, "Failed to delete crash files: " + crashDirPath);
                }
                isSuc=true;
            } catch (Exception e) {
                RumLogger.error(TAG, "Error occurred during async native crash handling, retrying: " + retry);
                // There is no sleep after the final failed pass. An interrupt during the wait
                // restores the flag and ends the loop with false.
                if (++retry <= maxRetry) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

        }
        return isSuc;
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
    public void onInstall(CaptureConfig mergedConfig) {
        RumLogger.verbose(TAG, "start install");

        try {
            // Returns at once, since the directory, breakpad and dump work all happen on the
            // executor. After onUninstall has shut the executor down, the task is rejected and
            // that is only logged here.
            executor.execute(this::prepareCrashDirectory);
        } catch (Exception e) {
            RumLogger.error(TAG, "Failed to process native crash.");
        }
        RumLogger.verbose(TAG, "end install");

    }


    @Override
    public void onUninstall(CaptureConfig mergedConfig) {
        RumLogger.verbose(TAG, "start uninstall");
        if (executor != null) {
            executor.shutdown();
        }
        RumLogger.verbose(TAG, "end uninstall");
    }

    public void reportNativeCrash(NativeCrashInfo nativeCrashInfo) {

        LinkedHashMap<String, Object> baseAtt = new LinkedHashMap<String, Object>() {{
            // The dump time is multiplied by 1000 for the event timestamp; for example, 1,234
            // becomes 1,234,000.
            put("timestamp", nativeCrashInfo.getTimeDateStamp() * 1000L);
            put("event_type", "exception");
            put("exception.escaped", false);
            put("exception.type", "crash");
            put("exception.subtype", "native");
            put("exception.caused_by", nativeCrashInfo.getCrashReason());
            put("exception.name", nativeCrashInfo.getCrashReason());
            // getStackTraces caps the traces near 1 MB before they are turned into a JSON string.
            put("exception.stack", new JSONArray(nativeCrashInfo.getStackTraces()).toString());
            put("exception.thread_id", nativeCrashInfo.getRequestingThread());
            put("exception.message", nativeCrashInfo.getCrashReason());

            put("thread.name", nativeCrashInfo.getRequestingThread());
            // View, session, user and network values are read from settings when this runs on the
            // main thread, not from the dump.
            put("view.id", settings.getViewId());
            put("view.name", settings.getViewName());
            put("session.id", settings.getSessionId());
            put("user.id", settings.getUserId());
            put("user.name", settings.getUserName());
            put("user.tags", settings.getUserTags());

            put("properties", settings.getProperties());
            put("net.ip", settings.getNetIp());
            put("net.model", settings.getNetModel());


        }};

        OTelExporter.buildEvent("NativeCrash", baseAtt, true, true);
    }

}
