/*
 * Small Context and platform helpers that hide API-level differences: ABI list, memory info,
 * receiver registration, application context, display metrics and a reflective lookup of the
 * current Application. The memory, display-metrics and Application lookups catch any Throwable and
 * return null instead of propagating.
 */
package com.tordenix.rum.core.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.DisplayMetrics;

import com.tordenix.rum.android.sdk.logger.RumLogger;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextUtils {
    private static final String TAG = "ContextUtils";

    @NotNull
    static String[] getArchitectures() {
        String[] supportedAbis;
        // API 21 and later report the full ABI list in preference order; older devices expose only
        // the two legacy fields, so the array there always has two entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            supportedAbis = Build.SUPPORTED_ABIS;
        } else {
            supportedAbis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        return supportedAbis;
    }

    @Nullable
    public static ActivityManager.MemoryInfo getMemInfo(@NotNull Context context) {
        try {
            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            // A null ActivityManager or any thrown error returns null, so callers must null-check
            // the result.
            if (actManager != null) {
                actManager.getMemoryInfo(memInfo);
            } else {
                RumLogger.warning(TAG, "Error getting MemoryInfo.");
                return null;
            }
            return memInfo;
        } catch (Throwable e) {
            RumLogger.warning(TAG, "Error getting MemoryInfo. %s", e.getMessage());
            return null;
        }
    }

    @SuppressLint({"NewApi", "UnspecifiedRegisterReceiverFlag"})
    @Nullable
    public static Intent registerReceiver(@NotNull Context context, @Nullable BroadcastReceiver receiver, @NotNull IntentFilter filter) {
        // On API 33 and later RECEIVER_EXPORTED is passed explicitly, since newer platforms
        // require apps targeting them to state the export flag; older levels use the two-argument
        // form. A null receiver only returns the current sticky Intent matching the filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Return application context.
     */
    @NotNull
    public static Context getApplicationContext(@NotNull Context context) {
        // Falls back to the passed context when no application context is available, so a non-null
        // argument never yields null.
        @Nullable Context appContext = context.getApplicationContext();
        if (appContext != null) {
            return appContext;
        }
        return context;
    }

    @Nullable
    public static DisplayMetrics getDisplayMetrics(@NotNull Context context) {
        try {
            return context.getResources().getDisplayMetrics();
        } catch (Throwable e) {
            RumLogger.warning(TAG, "Error getting DisplayMetrics. %s", e.getMessage());
            return null;
        }
    }

    @SuppressLint("PrivateApi")
    public static Context getContext() {
        try {
            // 获取ActivityThread 的Class 对象
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // 获取currentApplication方法
            Method currentApplicationMethod = activityThreadClass.getDeclaredMethod("currentApplication");
            // 获取Application
            currentApplicationMethod.setAccessible(true);
            Object currentApplication = currentApplicationMethod.invoke(null);
            // Null comes back when no Application exists yet or the result is not an Application;
            // reflection failures are printed and also yield null.
            if (!(currentApplication instanceof Application)) {
                return null;
            }
            return ((Application) currentApplication).getApplicationContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
