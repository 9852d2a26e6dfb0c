/*
 * Builds a snapshot of device and system details into one AppContext and keeps its orientation,
 * power-saving and brightness values current. The constructor fills the snapshot once through
 * createDeviceInfo. startListening registers two broadcast receivers and a settings observer whose
 * callbacks rerun the same probes and write into that AppContext; stopListening unregisters them.
 * The probes catch their own errors and return null, most of them logging a warning.
 */
package com.tordenix.rum.android.sdk.r0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.tordenix.rum.android.sdk.a1.ContextUtils;
import com.tordenix.rum.android.sdk.a1.HardwareInfo;
import com.tordenix.rum.android.sdk.a1.SystemInfo;
import com.tordenix.rum.android.sdk.a1.RootDetector;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.appcontext.AppContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 动态变化的监控项
 */
public class AppContextHelper {
    public static final String TAG = "AppContextHelper";

    @NotNull
    public final Context context;

    @NotNull
    public final AppContext deviceInfo;

    /**
     * Kept so stopListening can unregister the same instances that were registered; null before
     * the first start and after a stop.
     */
    public BroadcastReceiver orientationReceiver;

    public BroadcastReceiver powerSaveReceiver;

    public ContentObserver brightnessObserver;

    /**
     * Checked and flipped only inside the synchronized start and stop, so a second start or stop
     * does nothing.
     */
    public volatile boolean listening = false;

    // Singleton pattern
    public static volatile AppContextHelper instance;

    /**
     * Being public, this constructor can create instances apart from the shared one, each with its
     * own snapshot and listeners.
     */
    public AppContextHelper(@NotNull Context context) {
        this.context = context;
        // context is assigned first because every probe reads it; values not refreshed by
        // listeners keep what they had at construction.
        this.deviceInfo = createDeviceInfo();
    }

    @NotNull
    public static AppContextHelper getInstance(@NotNull Context context) {
        // Double-checked locking: the volatile field lets this unlocked check see a fully built
        // instance, and the inner check stops two threads from both constructing one. Only the
        // first caller's context is used; later ones are ignored.
        if (instance == null) {
            synchronized (AppContextHelper.class) {
                if (instance == null) {
                    instance = new AppContextHelper(ContextUtils.getAppContext(context));
                }
            }
        }
        return instance;
    }

    @NotNull
    public AppContext getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Start listening for dynamic device info changes
     */
    public synchronized void startListening() {
        if (listening) {
            return;
        }
        listening = true;

        // Listen for configuration changes (includes orientation change)
        orientationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_CONFIGURATION_CHANGED fires for any configuration change, not only
                // rotation, so orientation is re-read each time and may be rewritten unchanged.
                String newOrientation = getOrientation();
                RumLogger.debug(TAG, "Orientation changed: %s", newOrientation);
                deviceInfo.setOrientation(newOrientation);
            }
        };
        IntentFilter orientationFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(orientationReceiver, orientationFilter);

        // Listen for power save mode changes
        powerSaveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Boolean powerSaving = getPowerSaveMode();
                RumLogger.debug(TAG, "Power save mode changed: %s", powerSaving);
                deviceInfo.setPowerSavingMode(powerSaving);
            }
        };
        // The intent's contents are not read; the callback asks PowerManager again.
        IntentFilter powerSaveFilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        context.registerReceiver(powerSaveReceiver, powerSaveFilter);

        // Listen for brightness changes
        brightnessObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Float brightness = getScreenBrightness();
                RumLogger.debug(TAG, "Brightness changed: %s", brightness);
                deviceInfo.setBrightnessLevel(brightness);
            }
        };
        Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        // notifyForDescendants is false, so only the brightness setting's own URI triggers
        // onChange, and every notification re-reads the value.
        context.getContentResolver().registerContentObserver(brightnessUri, false, brightnessObserver);

        RumLogger.info(TAG, "Dynamic context listeners started");
    }

    /**
     * Stop listening for dynamic device info changes
     */
    public synchronized void stopListening() {
        if (!listening) {
            return;
        }
        listening = false;

        // Unregister orientation receiver
        if (orientationReceiver != null) {
            // Each unregister is guarded separately so one failure does not skip the rest, and
            // each field is cleared so a later start builds fresh objects.
            try {
                context.unregisterReceiver(orientationReceiver);
            } catch (Throwable ignore) {
                // Ignore if not registered
            }
            orientationReceiver = null;
        }

        // Unregister power save receiver
        if (powerSaveReceiver != null) {
            try {
                context.unregisterReceiver(powerSaveReceiver);
            } catch (Throwable ignore) {
                // Ignore if not registered
            }
            powerSaveReceiver = null;
        }

        // Unregister brightness observer
        if (brightnessObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(brightnessObserver);
            } catch (Throwable ignore) {
                // Ignore if not registered
            }
            brightnessObserver = null;
        }

        RumLogger.info(TAG, "Dynamic context listeners stopped");
    }

    @NotNull
    public final AppContext createDeviceInfo() {
        AppContext deviceInfo = new AppContext();

        // 屏幕参数
        DisplayMetrics displayMetrics = ContextUtils.getDisplayMetrics(context);
        // Without metrics, screenDensity and screenDpi keep the values a new AppContext starts
        // with.
        if (displayMetrics != null) {
            deviceInfo.screenDensity = displayMetrics.density;
            deviceInfo.screenDpi = displayMetrics.densityDpi;
        }

        // 方向
        deviceInfo.orientation = getOrientation();

        // 模拟器
        deviceInfo.simulator = SystemInfo.isSimulator();

        // 芯片组
        deviceInfo.chipset = getChipset();

        // 处理器核心数
        deviceInfo.processorCount = HardwareInfo.getProcessorCount();

        // 处理器频率
        deviceInfo.processorFrequency = HardwareInfo.getProcessorFrequency();

        // 架构
        deviceInfo.architecture = System.getProperty("os.arch");

        // 系统语言
        deviceInfo.locale = Locale.getDefault().toString();

        // 系统时区
        deviceInfo.timezone = TimeZone.getDefault().getID();

        // 系统语言列表
        deviceInfo.locales = getLocales();

        // 省电模式
        deviceInfo.powerSavingMode = getPowerSaveMode();

        // 屏幕亮度(取0-1之间)
        deviceInfo.brightnessLevel = getScreenBrightness();

        // OS主版本号
        deviceInfo.osVersionMajor = getOsMajorVersion();

        // OS内核版本
        deviceInfo.kernelVersion = getKernelVersion();

        // 是否 Root
        deviceInfo.rooted = RootDetector.isRooted();

        return deviceInfo;
    }

    /**
     * 获取屏幕方向
     */
    @Nullable
    public final String getOrientation() {
        // Portrait and landscape map to their names, any other value to UNDEFINED; null comes only
        // when reading the configuration throws.
        try {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return "PORTRAIT";
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return "LANDSCAPE";
            }
            return "UNDEFINED";
        } catch (Throwable e) {
            RumLogger.warning(TAG, "Error getting orientation: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 获取芯片组
     */
    @Nullable
    public final String getChipset() {
        try {
            // SOC fields exist from API 31, so older devices get null. Manufacturer abc with model
            // x100 gives abc x100; with model unknown or empty, just abc; a missing or unknown
            // manufacturer gives null whatever the model.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String manufacturer = Build.SOC_MANUFACTURER;
                String model = Build.SOC_MODEL;

                // Return null if manufacturer is null, empty, or "unknown"
                if (manufacturer == null || manufacturer.isEmpty() || "unknown".equalsIgnoreCase(manufacturer)) {
                    return null;
                }

                // If model is unavailable, return manufacturer only
                if (model == null || model.isEmpty() || "unknown".equalsIgnoreCase(model)) {
                    return manufacturer;
                }

                // Return "manufacturer model" format
                return manufacturer + " " + model;
            }
            // SOC info not available on Android < 31
            return null;
        } catch (Throwable e) {
            RumLogger.warning(TAG, "Error getting chipset: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 获取系统语言列表
     */
    @Nullable
    public final String getLocales() {
        try {
            // From API 24 every configured locale is joined by commas in order, so en-US then
            // zh-CN becomes en-US,zh-CN; an empty list or an older version falls back to the
            // default locale's tag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = context.getResources().getConfiguration().getLocales();
                if (localeList != null && !localeList.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < localeList.size(); i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append(localeList.get(i).toLanguageTag());
                    }
                    return sb.toString();
                }
            }
            // Fallback for Android < 24
            return Locale.getDefault().toLanguageTag();
        } catch (Throwable e) {
            RumLogger.warning(TAG, "Error getting locales: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 获取省电模式状态
     */
    @Nullable
    public final Boolean getPowerSaveMode() {
        try {
            // A boxed Boolean lets null mean unknown, distinct from false, when the service is
            // missing or the call fails.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return null;
            }
            return powerManager.isPowerSaveMode();
        } catch (Throwable e) {
            RumLogger.warning(TAG, "Error getting power saving mode: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 获取屏幕亮度级别
     */
    @Nullable
    public final Float getScreenBrightness() {
        try {
            // A setting of 128 gives 128 / 255.0f, about 0.502; a missing setting and any other
            // error both give null, logged with different messages.
            int brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            // Convert from 0-255 range to 0.0-1.0 range
            return brightness / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
            RumLogger.warning(TAG, "Screen brightness setting not found: %s", e.getMessage());
            return null;
        } catch (Throwable e) {
            RumLogger.warning(TAG, "Error getting brightness level: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 获取os主版本号
     */
    @Nullable
    public final String getOsMajorVersion() {
        try {
            // Keeps the text before the first dot: 8.1.0 gives 8, and 13 is returned whole.
            // Because the test is dotIndex > 0, a string starting with a dot is also returned
            // whole.
            String version = Build.VERSION.RELEASE;
            if (version == null || version.isEmpty()) {
                return null;
            }
            // Split by "." and return the major version (first part)
            int dotIndex = version.indexOf('.');
            if (dotIndex > 0) {
                return version.substring(0, dotIndex);
            }
            return version;
        } catch (Throwable e) {
            RumLogger.warning(TAG, "Error getting OS version major: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 获取os内核版本
     */
    @Nullable
    public final String getKernelVersion() {
        // The first line of /proc/version is used as read, whole; only when it yields null does
        // the os.version property serve, and null comes back if both fail.
        String kernel = readProcVersion();

        if (kernel != null) {
            return kernel;
        }

        try {
            return System.getProperty("os.version");
        } catch (Throwable e) {
            RumLogger.warning(TAG, "Error getting OS kernel version: %s", e.getMessage());
        }

        return null;
    }

    /**
     * Read kernel version from /proc/version
     *
     * @return kernel version string or null on failure
     */
    @Nullable
    public final String readProcVersion() {
        BufferedReader br = null;
        try {
            // The reader is closed in finally on every path; a missing or unreadable file, or an
            // empty one where readLine returns null, gives null so getKernelVersion falls back.
            br = new BufferedReader(new FileReader("/proc/version"));
            return br.readLine();
        } catch (Throwable ignore) {

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable ignored) {
                    // Ignored
                }
            }
        }
        return null;
    }
}
