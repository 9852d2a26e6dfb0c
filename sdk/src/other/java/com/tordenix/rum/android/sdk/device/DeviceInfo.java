/*
 * Gathers a one-time snapshot of device metrics and device identity, shared through a lazily
 * created singleton built from the context ContextUtils.getAppContext returns. The constructor
 * stores the context first because collectMetrics and collectIdentity both read it. The results
 * sit in final fields, so getMetrics and getIdentity keep returning the same objects. Failures in
 * battery, storage and installation-ID lookups are logged and turned into null rather than thrown.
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

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.model.DeviceMetrics;
import com.tordenix.rum.android.sdk.model.SessionInfo;
import com.tordenix.rum.android.sdk.a1.ContextUtils;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeviceInfo {
  @NotNull public final DeviceMetrics metrics;
  @NotNull public final Context context;
  @NotNull public final SessionInfo identity;

  public DeviceInfo(Context context) {
    this.context = context;
    this.metrics = collectMetrics();
    this.identity = collectIdentity();
  }

  public static volatile DeviceInfo instance = null;
  @NotNull
  public static DeviceInfo getInstance(@NotNull Context context) {
    // Double-checked locking: the unsynchronized first check avoids locking once the instance
    // exists, and volatile makes the fully built instance visible to other threads.
    if (instance == null) {
      synchronized (DeviceInfo.class) {
        if (instance == null) {
          instance = new DeviceInfo(ContextUtils.getAppContext(context));
        }
      }
    }
    return instance;
  }

  public final static String TAG = "DeviceInfo";
  @NotNull
  public SessionInfo getIdentity() {
    return identity;
  }

  @NotNull
  public DeviceMetrics getMetrics() {
    return metrics;
  }

  @Nullable
  public static Float getBatteryLevel(@NotNull Intent batteryStatus) {
    try {
      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

      // -1 is the default when an extra is missing, so either missing value yields null.
      if (level == -1 || scale == -1) {
        return null;
      }

      // Battery percentage from the intent extras: a level of 45 on a scale of 50 gives 45 / 50 *
      // 100 = 90.0.
      return ((float) level / (float) scale) * 100.0f;
    } catch (Throwable e) {
      RumLogger.warning(TAG, "Error getting device battery level. %s", e.getMessage());
      return null;
    }
  }

  @NotNull
  public DeviceMetrics collectMetrics() {
    DeviceMetrics metrics = new DeviceMetrics();

    // -1 marks values this method does not measure; signal strength and uptime below follow the
    // same convention.
    metrics.screenWidth = -1;
    metrics.batteryLevel = -1;
    metrics.screenHeight = -1;
    metrics.batteryLevel = -1;

    Intent intent = getBatteryIntent();
    if (intent != null) {
      metrics.battery = getBatteryLevel(intent);
    }

    // Sets signal strength
    metrics.signalStrength =
            -1;

    // Get the memory info
    ActivityManager.MemoryInfo memoryInfo = ContextUtils.getMemoryInfo(context);

    metrics.type = "Android";
    metrics.version = Build.VERSION.RELEASE;
    metrics.buildId = Build.DISPLAY;
    metrics.description = "";

    metrics.osVersion = "";
    metrics.apiLevel = Build.VERSION.SDK_INT;

    // Sets uptime
    metrics.uptime = -1;

    if (memoryInfo != null) {
      metrics.totalMemory = memoryInfo.totalMem;
    } else {
      // Without memory info the total is recorded as 0 rather than left unset.
      metrics.totalMemory = 0L;
    }

    File externalFilesDir = context.getExternalFilesDir(null);
    if (externalFilesDir != null) {
      metrics.diskLimit = getTotalStorage(new StatFs(externalFilesDir.getPath()));
    }
    metrics.language = Locale.getDefault().toString();

    return metrics;
  }

  public void setDeviceId(String deviceId) {
    identity.setDeviceId(deviceId);
  }

  @NotNull
  public final SessionInfo collectIdentity() {
    SessionInfo identity = new SessionInfo();

    // sets installationId
    identity.installationId = getInstallationId();
    identity.manufacturer = Build.MANUFACTURER;
    identity.device = Build.DEVICE;
    identity.model = Build.MODEL;
    // SUPPORTED_ABIS is ordered by preference, so the first entry is the device's primary ABI; an
    // empty array records the string "Null".
    if (Build.SUPPORTED_ABIS.length > 0) {
      identity.abi = Build.SUPPORTED_ABIS[0];
    } else {
      identity.abi = "Null";
    }
    DisplayMetrics metrics = ContextUtils.getDisplayMetrics(this.context);
    if (metrics != null) {
      // Resolution is width by height in pixels, for example "1080x2340"; it stays unset when
      // display metrics are unavailable.
      identity.resolution = metrics.widthPixels + "x" + metrics.heightPixels;
    }


    return identity;
  }

  @Nullable
  public final Long getTotalStorage(@NotNull StatFs statFs) {
    try {
      long blockSize = statFs.getBlockSizeLong();

      long blockCount = statFs.getBlockCountLong();

      // Total size is block size times block count, for example 4096 × 1,000,000 = 4,096,000,000
      // bytes.
      return blockSize * blockCount;
    } catch (Throwable e) {
      RumLogger.warning(
          TAG, "Error getting total internal storage amount. %s", e.getMessage());
      return null;
    }
  }

  @Nullable
  public final Intent getBatteryIntent() {
    IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    return ContextUtils.registerReceiver(context, null, batteryFilter);
  }

  @Nullable
  public final String getInstallationId() {
    try {
      // InstallationId wraps read and write errors in a RuntimeException; catching it here leaves
      // installationId null instead of failing construction.
      return InstallationId.getInstallationId(context);
    } catch (Throwable e) {
      RumLogger.warning(TAG, "Error getting installationId. %s", e.getMessage());
      return null;
    }
  }
}
