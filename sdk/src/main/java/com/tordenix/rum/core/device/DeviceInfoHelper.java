/*
 * Builds one snapshot of device and operating-system details when constructed and returns the same
 * two objects on every later call. The constructor fills the OperatorSystem, then the Device, both
 * from the stored context. getInstance first converts the caller's context with
 * ContextUtils.getApplicationContext. CPU utilization, system memory utilization, signal strength
 * and uptime are set to -1. Battery, total memory, disk size and locale are read from the
 * platform. setDeviceId edits the shared Device in place, so every caller of getDevice sees the
 * new id.
 */
package com.tordenix.rum.core.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.tordenix.rum.core.model.device.Device;
import com.tordenix.rum.core.model.device.OperatorSystem;
import com.tordenix.rum.core.utils.ContextUtils;
import com.tordenix.rum.logger.Logger;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeviceInfoHelper {

    @NotNull private final Context context;
    @NotNull private final Device device;
    private static final String TAG = "DeviceInfo";
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully constructed
     * instance.
     */
    private static volatile DeviceInfoHelper instance;
    @NotNull private final OperatorSystem operatorSystem;

    /**
     * Double-checked locking builds the instance once. Only the first call's context is used;
     * later calls return the existing instance and ignore their argument.
     */
    @NotNull
    public static DeviceInfoHelper getInstance(@NotNull final Context context) {
        if (instance == null) {
            synchronized (DeviceInfoHelper.class) {
                if (instance == null) {
                    instance = new DeviceInfoHelper(ContextUtils.getApplicationContext(context));
                }
            }
        }
        return instance;
    }

    /**
     * Public, so callers can build extra instances outside the singleton; this path keeps the
     * context exactly as passed.
     */
    public DeviceInfoHelper(final Context context) {
        this.context = context;
        this.operatorSystem = retrieveOperatingSystemInformation();
        this.device = collectDeviceInformation();
    }

    /**
     * Resolution is width then height in pixels, for example "1080x2400", and stays unset when
     * ContextUtils returns no display metrics. The id may be null if getDeviceId fails.
     */
    @NotNull
    private Device collectDeviceInformation() {
        final @NotNull Device device = new Device();
        device.setId(getDeviceId());
        device.setManufacturer(Build.MANUFACTURER);
        device.setModelName(Build.MODEL);

        final @Nullable DisplayMetrics displayMetrics = ContextUtils.getDisplayMetrics(context);
        if (displayMetrics != null) {
            device.setResolution(String.valueOf(displayMetrics.widthPixels) + "x" + String.valueOf(displayMetrics.heightPixels));
        }
        return device;
    }

    @NotNull
    public Device getDevice() {
        return this.device;
    }

    @NotNull
    public OperatorSystem getOperatingSystem() {
        return this.operatorSystem;
    }

    /**
     * Overridable, but called from the constructor, so an override runs before any subclass fields
     * are initialized.
     */
    @NotNull
    protected OperatorSystem retrieveOperatingSystemInformation() {
        final OperatorSystem os = new OperatorSystem();
        os.setSystemCpuUtilization(-1);
        os.setSystemMemoryUtilization(-1);
        os.setProcessCpuUtilization(-1);
        os.setSystemMemoryUtilization(-1);
        // Battery level stays unset when no battery intent is returned.
        final Intent batteryIntent = getBatteryIntent();
        if (batteryIntent != null) {
            os.setSystemBattery(getBatteryLevel(batteryIntent));
        }
        os.setSignalStrength(-1);
        final ActivityManager.MemoryInfo memInfo = ContextUtils.getMemInfo(context);
        os.setName("Android");
        os.setVersion(Build.VERSION.RELEASE);
        os.setBuildId(Build.DISPLAY);
        os.setDescription("");
        os.setType("");
        os.setApiLevel(Build.VERSION.SDK_INT);
        os.setUptime(-1);

        // Without memory info the limit becomes 0, whereas the disk limit below is simply left
        // unset.
        if (memInfo != null) {
            os.setMemoryLimit(memInfo.totalMem);
        } else {
            os.setMemoryLimit(0L);
        }

        // getExternalFilesDir returns null when shared storage is unavailable, and then no disk
        // limit is recorded.
        final File internalStorageFile = context.getExternalFilesDir(null);
        if (internalStorageFile != null) {
            final StatFs internalStorageStat = new StatFs(internalStorageFile.getPath());
            os.setDiskLimit(getTotalInternalStorage(internalStorageStat));
        }

        final Locale locale = Locale.getDefault();
        // Locale.toString yields forms such as "en_US".
        os.setLanguage(locale.toString());
        return os;
    }

    /**
     * Total bytes are block count times block size, for example 1,000,000 blocks × 4096 bytes =
     * 4,096,000,000. Any error is logged and null is returned.
     */
    @Nullable
    private Long getTotalInternalStorage(final @NotNull StatFs stat) {
        try {
            final long blockSize = stat.getBlockSizeLong();
            final long totalBlocks = stat.getBlockCountLong();
            return totalBlocks * blockSize;
        } catch (Throwable e) {
            Logger.warnf(TAG, "Error getting total internal storage amount. %s", e.getMessage());
            return null;
        }
    }

    /**
     * A null receiver with this filter is the platform idiom for reading the last sticky battery
     * broadcast without listening for updates.
     */
    @Nullable
    private Intent getBatteryIntent() {
        return ContextUtils.registerReceiver(context, null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Percentage is level / scale × 100, for example 45 / 50 × 100 = 90.0. Returns null when
     * either extra is missing (read as -1) or when reading fails.
     */
    @Nullable
    public static Float getBatteryLevel(@NotNull final Intent batteryIntent) {
        try {
            final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level == -1 || scale == -1) {
                return null;
            }
            float PercentMultiplier = 100.0f;
            return (float) level / (float) scale * PercentMultiplier;
        } catch (Throwable e) {
            Logger.warnf(TAG, "Error getting device battery level. %s", e.getMessage());
            return null;
        }
    }

    /**
     * Errors from Installation.id are logged and turned into a null id.
     */
    @Nullable
    private String getDeviceId() {
        try {
            return Installation.id(context);
        } catch (Throwable e) {
            Logger.warnf(TAG, "Error getting installationId. %s", e.getMessage());
        }
        return null;
    }

    /**
     * Replaces the id on the cached Device shared by all getDevice callers.
     */
    public void setDeviceId(String deviceId) {
        device.setId(deviceId);
    }
}
