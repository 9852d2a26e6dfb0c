/*
 * Captures uncaught Java exceptions by installing itself as both the JVM default handler and the
 * main thread's handler, keeping the handlers it replaced. When a crash occurs and capture is
 * enabled, the crash is turned into a CrashInfo and written synchronously to SharedPreferences.
 * The exception is then forwarded to the replaced handler, or the stack is printed and the process
 * exits. The next successful install reads that stored crash, reports it as a span, and deletes
 * it. A lock, a per-thread reentrancy flag and the handlerInstalled flag coordinate concurrent and
 * nested crashes with install and removal.
 */
package com.tordenix.rum.capture.javacrash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.capture2.DataPipeline;
import com.tordenix.rum.android.sdk.javacrash.CrashInfo;
import com.tordenix.rum.android.sdk.javacrash.CrashSnapshot;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.y0.ViewTracker;
import com.tordenix.rum.android.sdk.z0.NetworkMonitor;
import com.tordenix.rum.core.model.network.NetworkData;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.TestOnly;
import org.json.JSONArray;

public class CaptureJavaCrashPipeline extends DataPipeline<CrashSnapshot> implements Thread.UncaughtExceptionHandler {
    /**
     * Log tag shared by every message this pipeline writes.
     */
    public static String crashTag = "javaCrash";

    /**
     * The main looper's thread, fixed at construction. It decides which replaced handler receives
     * a crash and whether printAndExit ends the process.
     */
    public final Thread mainThread;
    /**
     * The handlers in place before install. They serve as forwarding targets during a crash and as
     * restore targets in removeHandler.
     */
    public Thread.UncaughtExceptionHandler originalGlobalHandler;
    public Thread.UncaughtExceptionHandler originalMainHandler;
    /**
     * Per-thread flag, false by default, that is true while this thread is inside
     * uncaughtException. It is there so that a replaced handler routing back into this instance on
     * the same thread ends in printAndExit instead of recursing.
     */
    public final ThreadLocal<Boolean> reentrantGuard = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() {
            return false;
        }
    };
    /**
     * Acquired with tryLock, so only one thread records a crash at a time. Other crashing threads
     * skip recording and go straight to forwarding.
     */
    public final Lock crashLock = new ReentrantLock();

    // 标志：标识是否已成功安装为全局处理器
    public volatile boolean handlerInstalled = false;

    /**
     * Looper.getMainLooper() is static, so construction does not have to happen on the main
     * thread.
     */
    public CaptureJavaCrashPipeline(SdkConfig settings, OtelTracer exporter) {
        super(settings, exporter);
        mainThread = Looper.getMainLooper().getThread();
    }

    /**
     * The originals are captured only while originalGlobalHandler is still null. If no default
     * handler existed at the first install, a later call captures this instance and stops at the
     * self check below.
     */
    public void install() {
        // 原始处理器为 null 时保存当前处理器
        if (originalGlobalHandler == null) {
            originalGlobalHandler = Thread.getDefaultUncaughtExceptionHandler();
            originalMainHandler = mainThread.getUncaughtExceptionHandler();
        }

        // 防止重复安装：如果原始全局处理器已经是 this，则跳过
        if (originalGlobalHandler == this) {
            RumLogger.warning(crashTag, "Already installed as global handler, skipping re-installation");
            return;
        }

        // 详细的原始处理器保存日志
        RumLogger.verbose(crashTag, "Saved original global handler: " +
                (originalGlobalHandler != null ? originalGlobalHandler.getClass().getName() : "null"));
        RumLogger.verbose(crashTag, "Saved original main thread handler: " +
                (originalMainHandler != null ? originalMainHandler.getClass().getName() : "null"));

        // 检查调用链中是否存在其他 Pipeline
        Thread.UncaughtExceptionHandler current = originalGlobalHandler;
        // Only an exact class match counts as another pipeline. Handlers of any other class,
        // including subclasses, are chained by installing over them.
        if (current != null && current.getClass() == this.getClass()) {
            // 有其他 Pipeline，不安装新 Handler 避免重复
            RumLogger.warning(crashTag, "Detected another CaptureJavaCrashPipeline in handler chain. "
                    + "The existing handler will continue to work. Skipping installation to avoid duplicate crash capture.");
            return;
        }

        // 没有其他 Pipeline，安全地将this设置为全局处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
        RumLogger.verbose(crashTag, "Global UncaughtExceptionHandler set");

        // 设置主线程处理器
        try {
            mainThread.setUncaughtExceptionHandler(this);
            RumLogger.verbose(crashTag, "Main thread UncaughtExceptionHandler set");
        } catch (Exception e) {
            RumLogger.error(crashTag, "Failed to set main thread handler: " + e.getMessage());
        }

        // 标记为已成功安装为全局处理器
        handlerInstalled = true;

        // 报告之前保存的崩溃数据
        reportSavedCrash();
    }

    /**
     * Always returns true, whatever removeHandler managed to restore.
     */
    public boolean stopCapture() {
        RumLogger.verbose(crashTag, "Crash capture stopped. Removing handler from exception handler chain.");
        // 停止采集时，从异常处理链中移除该处理器
        removeHandler();
        return true;
    }

    /**
     * 卸载 crash 处理器
     * 恢复异常处理器到安装前的状态
     */
    public final void removeHandler() {
        // Each handler is restored only if it is still this instance. When originalMainHandler is
        // null, the main thread keeps this instance as its handler after removal.
        if (!handlerInstalled) {
            RumLogger.debug(crashTag, "Handler not installed, nothing to remove");
            return;
        }

        try {
            // 恢复原始的全局异常处理器
            if (originalGlobalHandler != null) {
                Thread.UncaughtExceptionHandler currentGlobal = Thread.getDefaultUncaughtExceptionHandler();
                if (currentGlobal == this) {
                    // 当前处理器是我们安装的，可以安全恢复
                    RumLogger.verbose(crashTag, "Restoring original global handler: " +
                            originalGlobalHandler.getClass().getName());
                    Thread.setDefaultUncaughtExceptionHandler(originalGlobalHandler);
                } else {
                    // 当前处理器不是我们安装的，可能已被其他 SDK 修改
                    // 不要轻易恢复，避免影响其他 SDK
                    RumLogger.warning(crashTag, "Current global handler is not this instance (expected: " +
                            getClass().getName() + ", actual: " +
                            (currentGlobal != null ? currentGlobal.getClass().getName() : "null") + "). " +
                            "Another handler may have been installed after us. Not restoring to avoid breaking the chain.");
                }
            } else {
                RumLogger.warning(crashTag, "Original global handler is null, cannot restore");
            }

            // 恢复主线程异常处理器
            if (originalMainHandler != null) {
                try {
                    Thread.UncaughtExceptionHandler currentMain = mainThread.getUncaughtExceptionHandler();
                    if (currentMain == this) {
                        RumLogger.verbose(crashTag, "Restoring original main thread handler: " +
                                originalMainHandler.getClass().getName());
                        mainThread.setUncaughtExceptionHandler(originalMainHandler);
                    } else {
                        RumLogger.warning(crashTag, "Current main thread handler is not this instance. " +
                                "Another handler may have been installed. Not restoring.");
                    }
                } catch (Exception e) {
                    RumLogger.error(crashTag, "Failed to restore main thread handler: " + e.getMessage());
                }
            } else {
                RumLogger.debug(crashTag, "Original main thread handler is null, nothing to restore");
            }

            // 重置状态
            handlerInstalled = false;
            RumLogger.verbose(crashTag, "Handler removal completed");

        } catch (Throwable t) {
            RumLogger.error(crashTag, "Error during handler removal: " + t.getMessage());
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // tryLock does not wait. A second thread that crashes while the first is being handled is
        // forwarded at once, and its crash is not saved.
        if (!crashLock.tryLock()) {
            // 已经有其他线程正在处理崩溃，直接转发给原始处理器
            Log.w(crashTag, "Another thread is handling crash, forwarding to original handler");
            if (originalGlobalHandler != null && originalGlobalHandler != this) {
                originalGlobalHandler.uncaughtException(thread, throwable);
            } else {
                printAndExit(thread, throwable);
            }
            return;
        }

        try {
            // 重入检查：防止同一线程的重复调用
            if (reentrantGuard.get()) {
                Log.w(crashTag, "Reentrant call detected! Breaking circular reference and terminating process.");
                printAndExit(thread, throwable);
                return;
            }

            reentrantGuard.set(true);

            try {
                // enabled() comes from DataPipeline. When it is false nothing is saved, but the
                // exception is still forwarded below.
                boolean enabled = this.enabled();
                RumLogger.debug(crashTag, "enabled : " + enabled);
                if (!enabled) {
                    Log.d(crashTag, "Crash capture disabled, forwarding to original handler");
                } else {
                    // 捕获崩溃
                    try {
                        // Saving happens before forwarding because the replaced handler usually
                        // ends the process. saveCrashLocally commits synchronously, so the record
                        // is on disk first. Failures while saving are logged and do not stop
                        // forwarding.
                        saveCrashLocally(new CrashSnapshot(thread, throwable));
                    } catch (Throwable t) {
                        Log.e(crashTag, "Error capturing crash: " + t.getMessage(), t);
                    }
                }

                // 转发给原始处理器
                try {
                    // A thread without its own handler reports its ThreadGroup as its handler.
                    // ThreadGroup.uncaughtException falls back to the default handler, which is
                    // this instance, so that case is sent to the global original instead.
                    if (thread == mainThread) {
                        // 主线程：优先使用主线程处理器，如果为null、等于this或只是其线程组，则使用全局处理器
                        if (originalMainHandler != null && originalMainHandler != this
                                && originalMainHandler != mainThread.getThreadGroup()) {
                            Log.d(crashTag, "Calling original main thread handler");
                            originalMainHandler.uncaughtException(thread, throwable);
                        } else if (originalGlobalHandler != null && originalGlobalHandler != this) {
                            Log.d(crashTag, "Main thread handler is null, calling global handler");
                            originalGlobalHandler.uncaughtException(thread, throwable);
                        } else {
                            Log.d(crashTag, "No original handler available, using system default");
                            printAndExit(thread, throwable);
                        }
                    } else {
                        // 子线程：使用全局处理器
                        if (originalGlobalHandler != null && originalGlobalHandler != this) {
                            Log.d(crashTag, "Calling original global handler");
                            originalGlobalHandler.uncaughtException(thread, throwable);
                        } else {
                            Log.d(crashTag, "No original handler available, using system default");
                            printAndExit(thread, throwable);
                        }
                    }
                    // 原始 handler 处理完成后再移除自己
                    try {
                        // This is reached only if the replaced handler returns instead of ending
                        // the process.
                        removeHandler();
                        Log.d(crashTag, "Handler removed before calling original handler");
                    } catch (Throwable t) {
                        Log.e(crashTag, "Error removing handler: " + t.getMessage(), t);
                    }

                } catch (Throwable t) {
                    Log.e(crashTag, "Error in original handler: " + t.getMessage(), t);
                    printAndExit(thread, throwable);
                }

            } finally {
                // 清理重入标记
                reentrantGuard.remove();
            }

        } finally {
            // 释放锁
            try {
                // Runs on every path after tryLock succeeds, including the early reentrancy
                // return, so later crashes can take the lock.
                crashLock.unlock();
            } catch (IllegalMonitorStateException e) {
                // 如果锁没有被当前线程持有，忽略异常
                Log.w(crashTag, "Failed to unlock crash lock: " + e.getMessage());
            }
        }
    }

    /**
     * Prints the stack to standard error. It exits with status 10 only when the thread is the main
     * thread; for any other thread it just returns and the process keeps running.
     */
    public final void printAndExit(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
        if (thread == mainThread) {
            System.exit(10);
        }
    }

    /**
     * Test hooks that call the reporting, loading and saving steps directly, without installing
     * the handler.
     */
    @TestOnly
    public void sendCrashDataForTest(CrashInfo crash) {
        reportCrash(crash);
    }

    @TestOnly
    public void loadSavedCrashForTest() {
        reportSavedCrash();
    }

    @TestOnly
    public void captureCrashForTest(CrashSnapshot crash) {
        saveCrashLocally(crash);
    }

    /**
     * Builds the span from the stored record, using the session id and timestamp captured at crash
     * time rather than current values. The crash message fills both exception.caused_by and
     * exception.message. net.model and net.ip are added only when they were recorded.
     */
    public final void reportCrash(CrashInfo crashData) {
        OtelTracer.startSpan("JavaCrash", new LinkedHashMap<String, Object>() {{
            put("session.id", crashData.getSessionId());
            put("timestamp", crashData.getTimestampMs());
            put("event_type", "exception");

            put("exception.escaped",false);
            put("exception.type","crash");
            put("exception.subtype", "java");
            put("exception.caused_by", crashData.getExceptionMessage());
            put("exception.name", crashData.getExceptionType());
            put("exception.stack", crashData.getExceptionStacktrace());
            put("exception.thread_id", crashData.getThreadId());

            put("thread.name", crashData.getThreadName());
            put("view.id", crashData.viewId);
            put("view.name", crashData.viewName);
            put("user.id", crashData.userId);
            put("user.name", crashData.userName);
            put("user.tags",  crashData.userTags);
            put("properties", crashData.properties);
            put("exception.message", crashData.getExceptionMessage());

            if(crashData.netType != null){
                put("net.model",crashData.netType);
            }
            if(crashData.netIp != null){
                put("net.ip",crashData.netIp);
            }
        }}, true, true);
    }

    /**
     * Reads from the same preferences file that saveCrashLocally writes: the service id plus
     * "_rum", so "shop" gives "shop_rum". The key is cleared only after a successful parse and
     * report. A parse error leaves the stored crash in place, so it is tried again on the next
     * install.
     */
    public final void reportSavedCrash() {
        // 读取javaCrash
        String instanceName = settings.getServiceId();
        SharedPreferences sp = settings.getContext().getSharedPreferences(instanceName + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            String json = sp.getString("localJavaCrash", null);
            // 只有当javaCrash非空时，才尝试解析并上报
            if (TextUtils.isEmpty(json)) {
                return;
            }
            try {
                CrashInfo crash = CrashInfo.fromJson(json);
                if (crash != null) {
                    // 上报崩溃信息
                    reportCrash(crash);
                    // 清除已上报的崩溃信息
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("localJavaCrash");
                    // apply() writes asynchronously, which is enough here because the process is
                    // not ending.
                    editor.apply();
                }
            } catch (Exception e) {
                RumLogger.error(crashTag, "Error parsing javaCrash data: " + e.getMessage(), e);
            }
        } else {
            RumLogger.error(crashTag, "getCrashJSONFile error SharedPreferences is null");
        }
    }

    /**
     * Collects context from shared static state at the moment of the crash: session, current view,
     * user, properties and network. There is a single "localJavaCrash" slot, so a new crash
     * replaces any record that has not yet been sent.
     */
    public final void saveCrashLocally(CrashSnapshot crash) {
        long timestamp = ClockSync.correctedTimeMillis();
        CrashInfo crashData = new CrashInfo();
        crashData.exceptionMessage = crash.getThrowable().getMessage();
        // The stack is stored as a JSON array built from the elements returned by
        // crash.getAttributes().
        crashData.exceptionStacktrace = new JSONArray(Arrays.asList(crash.getAttributes())).toString();
        crashData.exceptionType = crash.getThrowable().getClass().getName();
        crashData.threadId = crash.getThread().getId();
        crashData.threadName = crash.getThread().getName();
        crashData.timestamp = timestamp;
        crashData.sessionId = SessionManager.sessionId;


        crashData.viewId = ViewTracker.viewId;
        crashData.viewName = ViewTracker.viewName;

        crashData.userId = SdkConfig.AppConfigHolder.getInstance().getUserId();
        crashData.userName = SdkConfig.AppConfigHolder.getInstance().getUserName();
        crashData.userTags = SdkConfig.AppConfigHolder.getInstance().getUserTags();
        crashData.properties = SdkConfig.AppConfigHolder.getInstance().getProperties();

        NetworkData networkData = NetworkMonitor.getNetworkData();
        if(networkData != null){
            crashData.netType =  networkData.getConnectionType();
            crashData.netIp = networkData.getLocalAddress();
        }

        String json = crashData.toJson();
        String instanceName = settings.getServiceId();
        SharedPreferences sp =   settings.getContext().getSharedPreferences(instanceName + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("localJavaCrash", json);
            // commit() blocks until the write finishes, so the record survives even if the process
            // is killed right after the crash is forwarded.
            editor.commit();
        } else {
            RumLogger.error(crashTag, "save local javaCrash failed");
        }
    }
}
