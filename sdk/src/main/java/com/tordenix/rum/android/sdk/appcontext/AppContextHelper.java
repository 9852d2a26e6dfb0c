/*
 * Builds one AppContext snapshot of screen, locale, power, hardware, battery, memory, storage and
 * network data, and can keep parts of it current afterwards. getInstance creates a single helper
 * bound to the application context, and its constructor at once starts collectAppInfo on a
 * background daemon thread. That task opens initLatch when it ends, whether it succeeded or threw,
 * so getAppDataWhenReady can wait for it for up to one second, but never on the main thread.
 * startListeners and stopListeners are synchronized and guarded by the listening flag; their
 * handlers overwrite single fields of the shared appData. The battery, memory/storage and network
 * writers lock on the AppContext so their multi-field updates do not interleave.
 */
package com.tordenix.rum.android.sdk.appcontext;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.tordenix.rum.core.utils.ContextUtils;
import com.tordenix.rum.android.sdk.util.DeviceInfo;
import com.tordenix.rum.android.sdk.util.FileLockRunner;
import com.tordenix.rum.android.sdk.util.HardwareInfo;
import com.tordenix.rum.android.sdk.util.RuntimeInfo;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.context.AppContext;
import com.tordenix.rum.android.sdk.z0.NetworkMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 应用上下文信息收集器
 * <p>
 * 负责收集 AppContext 中定义的上下文信息，使用同步加锁的方式确保线程安全
 */
public class AppContextHelper {
    /**
     * Log tag passed to every RumLogger call in this class.
     */
    public static final String tag = "AppContextHelper";
    /**
     * Upper bound for awaitInitialization's wait; after it expires, callers get appData in
     * whatever state the collector has reached.
     */
    public static final long timeoutMillis = 1000L; // 超时时间

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed helper.
     */
    public static volatile AppContextHelper instance;

    @NotNull
    public final Context context;
    /**
     * The single AppContext written by the collector thread and by every listener callback;
     * getters return this same object, so readers see later changes in place.
     */
    @NotNull
    public final AppContext appData;

    // 初始化等待闩锁
    @NotNull
    public final CountDownLatch initLatch = new CountDownLatch(1);

    // 广播接收器引用
    public BroadcastReceiver orientationReceiver;
    /**
     * Listener references are kept so stopListeners unregisters exactly the instances that were
     * registered; null means not registered or already removed.
     */
    public BroadcastReceiver powerSaveReceiver;
    public ContentObserver brightnessObserver;
    public BroadcastReceiver batteryReceiver;
    public NetworkMonitor.NetworkCallback networkCallback;

    // 监听器状态（volatile 保证可见性）
    public volatile boolean listening = false;

    /**
     * One-shot executor for the initial collection; it is shut down as soon as the task is queued.
     */
    public volatile ExecutorService executor;

    @NotNull
    public static AppContextHelper getInstance(@NotNull Context context) {
        // First check skips the lock once the helper exists; the second check, inside the lock,
        // stops two racing threads from both constructing one. Later calls ignore their context
        // argument and return the first helper.
        if (instance == null) {
            synchronized (AppContextHelper.class) {
                if (instance == null) {
                    instance = new AppContextHelper(ContextUtils.getApplicationContext(context));
                }
            }
        }
        return instance;
    }

    /**
     * Returns a new, empty AppContext whose fields keep their defaults until the collector or a
     * listener sets them.
     */
    @NotNull
    public final AppContext createAppData() {
        return new AppContext();
    }

    /**
     * appData must be assigned before collectAsync runs, because the background task writes into
     * it; collection therefore starts on the first getInstance call.
     */
    public AppContextHelper(@NotNull Context context) {
        this.context = context;
        this.appData = createAppData();

        collectAsync();
    }

    public final void collectAsync() {
        // Daemon thread, so a collection still in progress never keeps the process alive.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "rum-context-collector");
            t.setDaemon(true);
            return t;
        });
        // The whole snapshot is taken in one task; a Throwable from any step ends the task early,
        // leaving later fields unset.
        executor.execute(() -> {
            try {
                collectAppInfo(appData);
                RumLogger.info(tag, "Async app context collection completed");
            } catch (Throwable e) {
                RumLogger.error(tag, "Error in async context collection: %s", e.getMessage());
            } finally {
                // Counting down in finally guarantees waiters are released after both success and
                // failure.
                initLatch.countDown();
            }
        });
        // shutdown lets the queued task finish but accepts no new work, so the thread ends after
        // the single collection.
        executor.shutdown();
    }


    /**
     * 收集静态应用上下文信息
     */
    public final void collectAppInfo(@NotNull AppContext appContext) {
        // 屏幕信息
        DisplayMetrics metrics = ContextUtils.getDisplayMetrics(context);
        // Missing display metrics clear density and dpi explicitly rather than leaving old values.
        if (metrics != null) {
            appContext.setScreenDensity(metrics.density);
            appContext.setScreenDpi(metrics.densityDpi);
        } else {
            appContext.setScreenDensity(null);
            appContext.setScreenDpi(null);
        }

        // 屏幕方向
        appContext.setOrientation(getOrientation());

        // 系统与硬件
        appContext.setSimulator(HardwareInfo.isSimulator());
        // Each getter below catches its own errors and returns null, so one failing source only
        // blanks its own field.
        appContext.setChipset(getChipset());
        appContext.setArchitecture(getArchitecture());
        appContext.setLocale(getLocale());
        appContext.setTimezone(getTimeZone());
        appContext.setLocales(getLocaleTags());
        appContext.setPowerSavingMode(getPowerSaveMode());
        appContext.setBrightnessLevel(getScreenBrightness());
        appContext.setOsVersionMajor(getOsMajorVersion());

        // Battery, memory/storage and network run last; each of these takes the appContext lock
        // for its group of fields.
        collectBattery(appContext);
        appContext.setProcessorCount(DeviceInfo.getProcessorCount());
        appContext.setProcessorFrequency(DeviceInfo.getProcessorFrequency());
        appContext.setKernelVersion(getKernelVersion());
        appContext.setCpuDescription(RuntimeInfo.getCpuDescription());

        // The same routine runs again later from refreshMemoryInfo.
        collectMemoryAndStorage(appContext);
        collectNetworkInfo(appContext);
    }

    /**
     * 等待初始化完成（超时后返回旧数据，如果当前在主线程则跳过等待）
     */
    public final void awaitInitialization() {
        // Fast path once the initial collection has finished.
        if (initLatch.getCount() == 0) {
            return;
        }
        // 如果当前在主线程，直接返回默认数据，避免因异步收集等待而阻塞主线程
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // On the main thread the caller gets appData at once, possibly partly filled, instead
            // of blocking the UI thread for up to timeoutMillis.
            return;
        }
        try {
            // The boolean result is ignored: after a timeout the caller simply proceeds with the
            // current data.
            initLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            RumLogger.error(tag, "Interrupted while waiting for initial app context: %s", e.getMessage());
        }
    }


    /**
     * Maps Configuration.orientation to a string; any value other than portrait or landscape
     * yields "UNDEFINED", and null comes only from an exception. Used both by the initial snapshot
     * and by the configuration-change receiver.
     */
    @Nullable
    public final String getOrientation() {
        try {
            int orientation = context.getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return "PORTRAIT";
                case Configuration.ORIENTATION_LANDSCAPE:
                    return "LANDSCAPE";
                default:
                    return "UNDEFINED";
            }
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting orientation: %s", e.getMessage());
            return null;
        }
    }

    /**
     * The SOC fields exist only from API 31, so older devices give null. A null, empty or
     * "unknown" manufacturer gives null, and a missing or "unknown" model gives the manufacturer
     * alone. For example, manufacturer "VendorA" and model "M1" give "VendorA M1", while "VendorA"
     * with model "unknown" gives "VendorA".
     */
    @Nullable
    public final String getChipset() {
        try {
            if (Build.VERSION.SDK_INT < 31) {
                return null;
            }
            String MANUFACTURER = Build.SOC_MANUFACTURER;
            String MODEL = Build.SOC_MODEL;
            if (MANUFACTURER == null) {
                return null;
            }
            if (MANUFACTURER.isEmpty()) {
                return null;
            }
            if ("unknown".equalsIgnoreCase(MANUFACTURER)) {
                return null;
            }
            if (MODEL == null) {
                return MANUFACTURER;
            }
            if (MODEL.isEmpty()) {
                return MANUFACTURER;
            }
            if ("unknown".equalsIgnoreCase(MODEL)) {
                return MANUFACTURER;
            }
            return MANUFACTURER + " " + MODEL;
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting chipset: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Reads the JVM os.arch property; null when the property is absent or reading it throws.
     */
    @Nullable
    public final String getArchitecture() {
        try {
            return System.getProperty("os.arch");
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting architecture: %s", e.getMessage());
            return null;
        }
    }

    @Nullable
    public final String getLocale() {
        try {
            return Locale.getDefault().toString();
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting locale: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Returns the default zone's ID string, or null if no default zone is available.
     */
    @Nullable
    public final String getTimeZone() {
        try {
            TimeZone tz = TimeZone.getDefault();
            return tz != null ? tz.getID() : null;
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting timezone: %s", e.getMessage());
            return null;
        }
    }

    /**
     * On API 24+ joins all configured locales as language tags separated by commas. For example,
     * en-US followed by fr-FR gives "en-US,fr-FR". An empty list, or an older API level, falls
     * back to the single default locale tag.
     */
    @Nullable
    public final String getLocaleTags() {
        try {
            // Android 7.0+ 支持多语言
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = context.getResources().getConfiguration().getLocales();
                if (locales != null && !locales.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < locales.size(); i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append(locales.get(i).toLanguageTag());
                    }
                    return sb.toString();
                }
            }
            return Locale.getDefault().toLanguageTag();
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting locales: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Null means the power service was unavailable or threw, which is distinct from false, meaning
     * not in power-save mode.
     */
    @Nullable
    public final Boolean getPowerSaveMode() {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return null;
            }
            return powerManager.isPowerSaveMode();
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting power saving mode: %s", e.getMessage());
            return null;
        }
    }

    /**
     * The stored setting is an integer from 0 to 255 and is scaled to the range 0.0 to 1.0; for
     * example, 128 becomes 128 / 255.0f, about 0.502. Dividing by a float literal avoids integer
     * division, which would round every value below 255 down to 0.
     */
    @Nullable
    public final Float getScreenBrightness() {
        try {
            int brightness = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS
            );
            // 将 0-255 转换为 0.0-1.0
            return brightness / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
            RumLogger.error(tag, "Screen brightness setting not found: %s", e.getMessage());
            return null;
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting brightness level: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the text before the first dot of Build.VERSION.RELEASE. For example, "13.1.2" gives
     * "13", and "14" with no dot is returned as is.
     */
    @Nullable
    public final String getOsMajorVersion() {
        try {
            String release = Build.VERSION.RELEASE;
            if (release == null) {
                return null;
            }
            if (release.isEmpty()) {
                return null;
            }
            int firstDotIndex = release.indexOf('.');
            // A dot at index 0, as in ".5", also returns the whole string, since the prefix would
            // be empty.
            if (firstDotIndex <= 0) {
                return release;
            }
            return release.substring(0, firstDotIndex);
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting OS version major: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Tries the first line of /proc/version through FileLockRunner with readProcVersion. Only when
     * that yields null does it fall back to the os.version property.
     */
    @Nullable
    public final String getKernelVersion() {
        String version = FileLockRunner.run("/proc/version", this::readProcVersion, null);
        if (version != null) {
            return version;
        }
        try {
            return System.getProperty("os.version");
        } catch (Throwable e) {
            RumLogger.error(tag, "Error getting OS kernel version: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Returns only the first line of the file and swallows every error as null; the reader is
     * closed in finally whether or not reading succeeded.
     */
    @Nullable
    public final String readProcVersion() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/version"));
            return reader.readLine();
        } catch (Throwable e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Registering with a null receiver only returns the current sticky battery broadcast without
     * subscribing to anything; a null result leaves the battery fields untouched.
     */
    public final void collectBattery(@NotNull AppContext appContext) {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, filter);
            if (batteryStatus != null) {
                updateBattery(appContext, batteryStatus);
            }
        } catch (Throwable e) {
            RumLogger.error(tag, "Error collecting battery info: %s", e.getMessage());
        }
    }

    /**
     * Shared by the initial snapshot and the battery receiver, and locked so level, charging and
     * temperature change together. For example, level 45 with scale 100 gives 0.45. A missing
     * level or scale defaults to -1 and skips the update, keeping the previous value.
     */
    public final void updateBattery(@NotNull AppContext appContext, @NotNull Intent intent) {
        synchronized (appContext) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                appContext.setBatteryLevel((float) level / (float) scale);
            }

            // Only AC, USB or wireless power counts as charging; an absent extra (-1), 0 or any
            // other plugged value gives false.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                    plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                    plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            appContext.setBatteryCharging(isCharging);

            // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; a missing value
            // (-1) leaves the old temperature.
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            if (temperature >= 0) {
                appContext.setBatteryTemperature(temperature / 10.0f);
            }
        }
    }

    /**
     * Held under the appContext lock so memory and storage values update as a group. When memory
     * info is unavailable, the three memory fields are cleared to null.
     */
    public final void collectMemoryAndStorage(@NotNull AppContext appContext) {
        synchronized (appContext) {
            // 内存信息
            ActivityManager.MemoryInfo memInfo = ContextUtils.getMemInfo(context);
            if (memInfo != null) {
                appContext.setMemorySize(memInfo.totalMem);
                appContext.setMemoryFree(memInfo.availMem);
                appContext.setMemoryLow(memInfo.lowMemory);
            } else {
                appContext.setMemorySize(null);
                appContext.setMemoryFree(null);
                appContext.setMemoryLow(null);
            }

            // 存储信息
            try {
                File externalStorage = Environment.getExternalStorageDirectory();
                if (externalStorage != null && externalStorage.exists()) {
                    // Sizes are block size times block count. For example, 4096-byte blocks times
                    // 1,000,000 blocks give 4,096,000,000 bytes. A missing directory or an error
                    // leaves the previous storage values in place.
                    StatFs stat = new StatFs(externalStorage.getPath());
                    long blockSize = stat.getBlockSizeLong();
                    long totalBlocks = stat.getBlockCountLong();
                    long availableBlocks = stat.getAvailableBlocksLong();
                    appContext.setStorageSize(blockSize * totalBlocks);
                    appContext.setStorageFree(blockSize * availableBlocks);
                }
            } catch (Throwable e) {
                RumLogger.error(tag, "Error collecting storage info: %s", e.getMessage());
            }
        }
    }

    /**
     * Picks the Network-based path on API 23+ and the NetworkInfo path below it; a missing
     * ConnectivityManager leaves every network field unchanged.
     */
    public final void collectNetworkInfo(@NotNull AppContext appContext) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                collectModernNetwork(appContext, cm);
            } else {
                collectLegacyNetwork(appContext, cm);
            }
        } catch (Throwable e) {
            RumLogger.error(tag, "Error collecting network info: %s", e.getMessage());
        }
    }

    /**
     * API 23+ 网络信息收集（线程安全）
     */
    public final void collectModernNetwork(@NotNull AppContext appContext, @NotNull ConnectivityManager cm) {
        // Repeats the version check so that a direct call on an older device does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        synchronized (appContext) {
            Network activeNetwork = cm.getActiveNetwork();
            // With no active network, only the status changes; the interfaces, cost and IPv6
            // fields keep their last values.
            if (activeNetwork == null) {
                appContext.setConnectivityStatus("DISCONNECTED");
                return;
            }

            appContext.setConnectivityStatus("CONNECTED");

            // 网络能力
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
            if (capabilities != null) {
                String interfaces = describeTransports(capabilities);
                appContext.setConnectivityInterfaces(interfaces);
                // Marked expensive whenever a cellular transport is present, even alongside Wi-Fi.
                appContext.setIsExpensive(capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR));

                // API 24+ 检查计费网络
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The constrained flag receives the metered result from API 24 on; on API 23
                    // it is left as it was.
                    appContext.setIsConstrained(cm.isActiveNetworkMetered());
                }
            }

            // IPv6 支持
            LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
            // May store null when link properties are unavailable or reading them throws.
            appContext.setSupportsIpv6(hasIpv6Address(linkProperties));
        }
    }

    /**
     * A network that exists but is not connected counts as DISCONNECTED. This path sets only
     * status, interface and cost, and leaves the constrained and IPv6 fields untouched.
     */
    public final void collectLegacyNetwork(@NotNull AppContext appContext, @NotNull ConnectivityManager cm) {
        synchronized (appContext) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                appContext.setConnectivityStatus("DISCONNECTED");
                return;
            }
            appContext.setConnectivityStatus("CONNECTED");
            int type = activeNetwork.getType();
            String interfaces;
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    interfaces = "wifi";
                    appContext.setIsExpensive(false);
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    interfaces = "cellular";
                    appContext.setIsExpensive(true);
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    interfaces = "ethernet";
                    appContext.setIsExpensive(false);
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    interfaces = "bluetooth";
                    appContext.setIsExpensive(false);
                    break;
                default:
                    interfaces = "other";
                    appContext.setIsExpensive(false);
                    break;
            }
            appContext.setConnectivityInterfaces(interfaces);
        }
    }


    /**
     * Lists the transports in a fixed order, Wi-Fi, cellular, Ethernet, Bluetooth, joined by
     * commas; for example, Wi-Fi plus cellular gives "wifi,cellular". When none of the four is
     * present, the result is "other".
     */
    public final String describeTransports(@NotNull NetworkCapabilities capabilities) {
        List<String> transports = new ArrayList<>();
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            transports.add("wifi");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transports.add("cellular");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            transports.add("ethernet");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            transports.add("bluetooth");
        }
        if (transports.isEmpty()) {
            transports.add("other");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < transports.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(transports.get(i));
        }
        return sb.toString();
    }

    /**
     * Three-state result: true as soon as any link address is IPv6, false when none is, and null
     * when there are no link properties or reading them throws.
     */
    public final Boolean hasIpv6Address(@Nullable LinkProperties linkProperties) {
        if (linkProperties == null) {
            return null;
        }
        try {
            List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
            if (linkAddresses != null) {
                for (LinkAddress linkAddress : linkAddresses) {
                    InetAddress address = linkAddress.getAddress();
                    if (address instanceof Inet6Address) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 获取应用上下文数据（立即返回，非阻塞）
     */
    @NotNull
    public AppContext getAppData() {
        // Never waits; the returned object may still be filling in on the collector thread.
        return appData;
    }

    /**
     * 获取初始收集完成的应用数据
     * 阻塞等待后台初始化完成，如果当前在主线程则立即返回当前数据
     */
    @NotNull
    public AppContext getAppDataWhenReady() {
        // Returns the same object as getAppData, after waiting at most timeoutMillis and only when
        // called off the main thread.
        awaitInitialization();
        return appData;
    }

    /**
     * 判断是否已完成初始化
     */
    public boolean isInitialized() {
        // True once the collector task has finished, successfully or not.
        return initLatch.getCount() == 0;
    }

    /**
     * 启动动态变化监听器
     */
    synchronized public void startListeners() {
        // The method is synchronized and returns early while listening, so concurrent or repeated
        // calls never register duplicates.
        if (listening) return;

        // Listening becomes true if at least one registration succeeds, so a partial set of
        // listeners still counts as started.
        boolean anyRegistered = false;

        // 监听方向变化
        try {
            // Fires on any configuration change, not only rotation, and re-reads the orientation
            // from resources rather than from the intent.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String orientation = getOrientation();
                    RumLogger.debug(tag, "Orientation changed: %s", orientation);
                    appData.setOrientation(orientation);
                }
            };
            context.registerReceiver(receiver,
                    new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            // Each field is stored only after its registration succeeds, so stopListeners never
            // unregisters something that was never registered.
            orientationReceiver = receiver;
            anyRegistered = true;
        } catch (Throwable e) {
            RumLogger.error(tag, "Failed to register orientation listener: %s", e.getMessage());
        }

        // 监听省电模式变化
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Boolean isPowerSave = getPowerSaveMode();
                    RumLogger.debug(tag, "Power save mode changed: %s", isPowerSave);
                    appData.setPowerSavingMode(isPowerSave);
                }
            };
            context.registerReceiver(receiver,
                    new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
            powerSaveReceiver = receiver;
            anyRegistered = true;
        } catch (Throwable e) {
            RumLogger.error(tag, "Failed to register power-save listener: %s", e.getMessage());
        }

        // 监听亮度变化
        try {
            // The handler binds onChange to the main looper, so brightness updates run on the main
            // thread.
            ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    Float brightness = getScreenBrightness();
                    RumLogger.debug(tag, "Brightness changed: %s", brightness);
                    appData.setBrightnessLevel(brightness);
                }
            };
            // False for notifyForDescendants: only this exact setting URI is watched.
            context.getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                    false,
                    observer
            );
            brightnessObserver = observer;
            anyRegistered = true;
        } catch (Throwable e) {
            RumLogger.error(tag, "Failed to register brightness observer: %s", e.getMessage());
        }

        // 监听电池变化
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    RumLogger.debug(tag, "Battery changed");
                    // Registering for the sticky battery broadcast delivers the current status
                    // right away, then every change; both go through the same locked
                    // updateBattery.
                    updateBattery(appData, intent);
                }
            };
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            ContextUtils.registerReceiver(context, receiver, batteryFilter);
            batteryReceiver = receiver;
            anyRegistered = true;
        } catch (Throwable e) {
            RumLogger.error(tag, "Failed to register battery listener: %s", e.getMessage());
        }

        // 监听网络变化
        try {
            // Any change reported by NetworkMonitor re-runs the full network collection into
            // appData.
            NetworkMonitor.NetworkCallback callback = () -> {
                RumLogger.debug(tag, "Network changed (via NetworkHelper)");
                collectNetworkInfo(appData);
            };
            NetworkMonitor.addCallback(callback);
            networkCallback = callback;
            anyRegistered = true;
        } catch (Throwable e) {
            RumLogger.error(tag, "Failed to register network listener: %s", e.getMessage());
        }

        // If every registration failed, listening stays false, and a later startListeners call
        // tries them all again.
        listening = anyRegistered;
        if (listening) {
            RumLogger.info(tag, "Dynamic context listeners started");
        } else {
            RumLogger.error(tag, "Dynamic context listeners not started, all registrations failed");
        }
    }

    /**
     * 停止所有监听器
     */
    synchronized public void stopListeners() {
        // Clearing the flag first lets startListeners register again later; each listener is
        // removed on its own and its errors are swallowed, so one failure does not block the rest.
        if (!listening) return;
        listening = false;

        if (orientationReceiver != null) {
            try {
                context.unregisterReceiver(orientationReceiver);
            } catch (Throwable ignored) {
            }
            orientationReceiver = null;
        }

        if (powerSaveReceiver != null) {
            try {
                context.unregisterReceiver(powerSaveReceiver);
            } catch (Throwable ignored) {
            }
            powerSaveReceiver = null;
        }

        if (brightnessObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(brightnessObserver);
            } catch (Throwable ignored) {
            }
            brightnessObserver = null;
        }

        if (batteryReceiver != null) {
            try {
                context.unregisterReceiver(batteryReceiver);
            } catch (Throwable ignored) {
            }
            batteryReceiver = null;
        }

        if (networkCallback != null) {
            // Unlike the others, this removal is not wrapped in a try block, so an exception here
            // would escape after the earlier listeners were already removed.
            NetworkMonitor.removeCallback(networkCallback);
            networkCallback = null;
        }
        RumLogger.info(tag, "Dynamic context listeners stopped");
    }

    // 主动收集内存信息以刷新内存使用情况
    public void refreshMemoryInfo() {
        // Runs synchronously on the caller's thread, and despite its name also re-reads the
        // storage figures.
        collectMemoryAndStorage(appData);
    }
}
