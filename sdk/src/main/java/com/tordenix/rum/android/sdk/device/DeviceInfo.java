/*
 * Gathers a snapshot of OS, memory, storage, battery, screen, locale and device identity details,
 * and shares it through one lazily created instance per process. getInstance builds that instance
 * from the context returned by ContextUtils with double-checked locking. The constructor fills the
 * system record with collectSystemInfo and then the hardware record with collectHardwareInfo, and
 * keeps both for the instance's lifetime. The device id comes from Installation. When that fails
 * or returns empty, a random id is generated once and kept in a static field that every caller
 * shares. Values this code cannot read are marked -1 or left unset.
 */
package com.tordenix.rum.android.sdk.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.tordenix.rum.core.utils.ContextUtils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.model.ClientInfo;
import com.tordenix.rum.android.sdk.model.NetworkMetrics;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeviceInfo {

    public static final String TAG = "DeviceInfo";

    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed object
     * published by another thread.
     */
    public static volatile DeviceInfo instance = null;

    // Process-wide id used when no installation id can be resolved.
    public static volatile String fallbackId = null;

    @NotNull
    public final Context context;
    @NotNull
    public final NetworkMetrics systemInfo;
    @NotNull
    public final ClientInfo hardwareInfo;

    public DeviceInfo(Context context) {
        // Must be assigned before the two collectors run, since both read the context.
        this.context = context;
        systemInfo = collectSystemInfo();
        hardwareInfo = collectHardwareInfo();
    }

    public static @NotNull
    DeviceInfo getInstance(@NotNull Context context) {
        if (DeviceInfo.instance == null) {
            synchronized (DeviceInfo.class) {
                if (DeviceInfo.instance == null) {
                    // Built only once, so the context passed to later calls is ignored.
                    DeviceInfo.instance = new DeviceInfo(ContextUtils.getApplicationContext(context));
                }
            }
        }
        return DeviceInfo.instance;
    }

    public @NotNull
    ClientInfo getHardwareInfo() {
        return hardwareInfo;
    }

    public @NotNull
    NetworkMetrics getSystemInfo() {
        return systemInfo;
    }

    public @NotNull
    NetworkMetrics collectSystemInfo() {
        NetworkMetrics systemInfo = new NetworkMetrics();
        systemInfo.timeout = -1;
        systemInfo.port = -1;
        systemInfo.retryCount = -1;
        systemInfo.port = -1;
        // Battery is left unset when no battery status intent is returned.
        Intent intent = batteryIntent();
        if (intent != null) {
            // May still be null if the level or scale extra is missing.
            systemInfo.battery = batteryLevel(intent);
        }
        systemInfo.signalStrength = -1;
        // Reading activity manager memory info
        // Add total device memory
        ActivityManager.MemoryInfo aMemInfo = ContextUtils.getMemInfo(context);
        systemInfo.type = "Android";
        systemInfo.version = Build.VERSION.RELEASE;
        systemInfo.buildId = Build.DISPLAY;
        systemInfo.description = "";
        systemInfo.host = "";
        systemInfo.apiLevel = Build.VERSION.SDK_INT;
        systemInfo.uptime = -1;
        if (aMemInfo != null) {
            systemInfo.memoryLimit = aMemInfo.totalMem;
        } else {
            // Unavailable memory info gives 0 here, not the -1 used for the other unknown fields.
            systemInfo.memoryLimit = 0L;
        }
        // Reading external storage directory if it available
        File dir = context.getExternalFilesDir(null);
        // diskLimit stays unset without an external files directory, and is null when totalStorage
        // fails.
        if (dir != null) {
            systemInfo.diskLimit = totalStorage(new StatFs(dir.getPath()));
        }

        systemInfo.language = Locale.getDefault().toString();
        return systemInfo;
    }

    public void setDeviceId(String deviceId) {
        // Mutates the shared hardware record, so callers already holding getHardwareInfo's result
        // see the new id.
        hardwareInfo.setDeviceId(deviceId);
    }

    @NotNull
    public final ClientInfo collectHardwareInfo() {
        ClientInfo hardwareInfo = new ClientInfo();
        // The result is never null: an empty or failed installation id falls through to the
        // process-wide fallback.
        hardwareInfo.deviceId = installationId();
        hardwareInfo.brand = Build.MANUFACTURER;
        hardwareInfo.model = Build.DEVICE;
        hardwareInfo.name = Build.MODEL;
        String[] abi = Build.SUPPORTED_ABIS;
        // The first supported ABI is the device's preferred one; an empty list yields the literal
        // text "Null".
        if (abi.length > 0) {
            hardwareInfo.arch = abi[0];
        } else {
            hardwareInfo.arch = "Null";
        }
        DisplayMetrics metrics = ContextUtils.getDisplayMetrics(context);
        // Add resolution dimension
        if (metrics != null) {
            // For example, a 1080 by 2400 pixel display gives "1080x2400".
            hardwareInfo.screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
        }

        return hardwareInfo;
    }

    public final @Nullable
    Long totalStorage(@NotNull StatFs dirStatFs) {
        try {
            long blockSize = dirStatFs.getBlockSizeLong();
            long totalBlocks = dirStatFs.getBlockCountLong();

            // Total bytes, e.g. 4096-byte blocks × 1,000,000 blocks = 4,096,000,000; any failure
            // is logged and yields null.
            return blockSize * totalBlocks;
        } catch (Throwable e) {
            RumLogger.error(TAG, "Error getting total internal storage amount. %s", e.getMessage());
        }
        return null;
    }

    public static @Nullable
    Float batteryLevel(@NotNull Intent batteryIntent) {
        try {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // -1 is the default for a missing extra, so either one being absent yields null.
            if (level == -1 || scale == -1) {
                return null;
            }

            // Percentage of scale, e.g. level 45 with scale 50 gives 90.0.
            return ((float) level / (float) scale) * 100.0f;
        } catch (Throwable e) {
            RumLogger.error(TAG, "Error getting device battery level. %s", e.getMessage());
        }
        return null;
    }

    /**
     * The battery intent stores the current battery status.
     *
     * @return Intent
     */
    public final @Nullable
    Intent batteryIntent() {
        return ContextUtils.registerReceiver(context, null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public final @Nullable
    String installationId() {
        try {
            String id = Installation.getInstallationId(context);
            // An empty id is treated the same as a failure.
            if (id != null && !id.isEmpty()) {
                return id;
            }
        } catch (Throwable e) {
            RumLogger.error(TAG, "Error getting installationId. %s", e.getMessage());
        }
        return generateFallbackId();
    }

    public final String generateFallbackId() {
        String currentFallbackId = DeviceInfo.fallbackId;
        // Lock-free fast path once the id exists.
        if (currentFallbackId != null && !currentFallbackId.isEmpty()) {
            return currentFallbackId;
        }
        synchronized (DeviceInfo.class) {
            // Re-read under the lock so threads racing past the fast path share one id instead of
            // each creating their own.
            currentFallbackId = DeviceInfo.fallbackId;
            if (currentFallbackId == null || currentFallbackId.isEmpty()) {
                currentFallbackId = "device-fallback-" + UUID.randomUUID().toString();
                DeviceInfo.fallbackId = currentFallbackId;
            }
        }
        return currentFallbackId;
    }

}
