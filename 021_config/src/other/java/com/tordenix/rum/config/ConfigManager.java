/*
 * Keeps the SDK's remote configuration: it asks the OTel layer to fetch it, checks the reply,
 * applies it to the shared options and pushes it to registered listeners. start() triggers a fetch
 * and returns whatever config is already cached on disk, while the fetched config reaches
 * onHandleResponse through this object as the response listener. Failed or unusable replies are
 * retried with growing delays up to a fixed count, and accepted replies are written to a file that
 * later start() calls read. init() must run before start(), fetchConfig() or updateConfig(), since
 * those use the options and otel it stores.
 */
package com.tordenix.rum.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.IConfigable;
import com.tordenix.rum.core.config.SDKConfig;
import com.tordenix.rum.core.network.NetworkHelper;
import com.tordenix.rum.core.utils.Utils;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;
import com.tordenix.rum.otel.spans.CustomOtlpHttpSpanExporter;
import com.tordenix.rum.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager implements CustomOtlpHttpSpanExporter.OnHandleResponseListener {
    private static final String TAG = "ConfigManager";

    private Options options;
    private AlibabaCloudOTel otel;
    private static final int CONFIG_RESPONSE_CODE_SUCCESS = 10000;
    private static final int CONFIG_RESPONSE_CODE_DISABLE = 20110;

    /**
     * Counts fetch attempts since the last reset and serves both as the retry cap and as the
     * multiplier for the retry delay.
     */
    private final AtomicInteger fetchCount = new AtomicInteger();
    private static final int CONFIG_RETRY_MAX_COUNT = 3;
    private static final long CONFIG_RETRY_DELAY = 2000L;
    /**
     * Bound to the main looper, so delayed retries run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Iteration works on a snapshot, so listeners may register or remove themselves during
     * notifyConfigChanged without a ConcurrentModificationException.
     */
    private final List<IConfigable> configableList = new CopyOnWriteArrayList<>();

    private static class Holder {
        static final ConfigManager INSTANCE = new ConfigManager();
    }

    public static synchronized ConfigManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init(Options options, AlibabaCloudOTel otel) {
        this.options = options;
        this.otel = otel;
    }

    /**
     * The returned config comes from disk or defaults, not from this fetch; fresh values arrive
     * later through onHandleResponse and notifyConfigChanged.
     */
    public SDKConfig start() {
        fetchConfig();
        return loadFromCache();
    }

    public void notifyConfigChanged(SDKConfig config) {
        for (IConfigable configable : configableList) {
            configable.onConfigChanged(config);
        }
    }

    public void fetchConfig() {
        otel.fetchConfig(this);
        fetchCount.getAndIncrement();
    }

    private void retryFetchConfig() {
        if (fetchCount.get() >= CONFIG_RETRY_MAX_COUNT) {
            return;
        }
        // Delay grows with the attempt count: after the first failed fetch the count is 1, so the
        // retry waits 2000 ms, then 4000 ms; once a third attempt fails the count is 3 and retries
        // stop.
        handler.postDelayed(this::fetchConfig, fetchCount.get() * CONFIG_RETRY_DELAY);
    }

    public void updateConfig() {
        if (!options.enabled) {
            return;
        }
        // Resetting the counter gives a manual refresh its own full set of retries.
        fetchCount.set(0);
        fetchConfig();
    }

    @Override
    public void onHandleResponse(String success, String error) {
        if (null != error) {
            retryFetchConfig();
            return;
        }
        SDKConfig config = parseConfig(success);
        Logger.infof(TAG, "onHandleResponse: config body %s; config ip: %s", success,
                null != config ? config.getDeviceIp() : null);
        if (null == config) {
            retryFetchConfig();
            return;
        }
        int responseCode = config.getResponseCode();
        // A response code of 0 is treated as unusable and retried.
        if (responseCode == 0) {
            retryFetchConfig();
        }
        else if (CONFIG_RESPONSE_CODE_SUCCESS == responseCode || CONFIG_RESPONSE_CODE_DISABLE == responseCode) {
            // Both accepted codes store the raw body, so the next start() reads exactly this
            // reply.
            saveCache(success);

            options.setRemoteConfig(config);

            if (!TextUtils.isEmpty(config.getSessionId())) {
                SessionManager.updateSession(config.getSessionId());
            }

            if (!TextUtils.isEmpty(config.getDeviceIp())) {
                NetworkHelper.updateLocalAddress(config.getDeviceIp());
            }
            if (!TextUtils.isEmpty(config.getUploadAddress())) {
                options.setUploadUrl(config.getUploadAddress());
            }

            notifyConfigChanged(config);
        }
        else {
            retryFetchConfig();
        }
    }


    /**
     * Tries fastjson mapping first; if that throws, falls back to org.json and keeps only the "rc"
     * field, returning null when "rc" is absent or the text is not JSON.
     */
    private SDKConfig parseConfig(String configJson) {
        try {
            return JSON.parseObject(configJson, SDKConfig.class);
        }
        catch (Exception e) {
            try {
                JSONObject jsonObject = new JSONObject(configJson);
                int rc = jsonObject.getInt("rc");
                SDKConfig sdkConfig = new SDKConfig();
                // An rc equal to the success code is not copied into the fallback config.
                if (rc != CONFIG_RESPONSE_CODE_SUCCESS) {
                    sdkConfig.setResponseCode(rc);
                }
                return sdkConfig;
            }
            catch (JSONException e1) {
                Logger.errorf(TAG, "Parse config failed: %s", e1.getMessage());
                return null;
            }
        }
    }


    private void saveCache(String configData) {
        // 写入文件
        try {
            File filePath = this.getConfigCachePath();
            byte[] contentBytes = configData.getBytes(StandardCharsets.UTF_8);
            // Opened with append false, so each save replaces the previous cache.
            try (FileOutputStream fos = new FileOutputStream(filePath, false)) {
                fos.write(contentBytes);
            }
        } catch (Throwable e) {
            Logger.errorf(TAG, "writeLocalConfig failed: %s", e.getMessage());
        }
    }


    /**
     * Creates the directory and an empty file when missing, so callers normally get a file that
     * exists even before any config was saved.
     */
    private File getConfigCachePath() {
        File configDir = new File(options.getContext().getApplicationContext().getFilesDir(), "config");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        File cacheFile = new File(configDir, "config.json");
        // Errors from createNewFile are only logged; the returned path may still not exist.
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            }
            catch (Throwable e) {
                Logger.errorf(TAG, "Failed to create config file at %s", cacheFile.getAbsolutePath());
            }
        }
        return cacheFile;
    }

    private SDKConfig loadFromCache() {
        File configFile = this.getConfigCachePath();
        if (!configFile.exists()) {
            return this.defaultConfig();
        }
        // The "\A" delimiter makes next() return the whole file as one token; on an empty, newly
        // created file next() throws, so the catch below falls back to the bundled asset.
        try (Scanner scanner = new Scanner(configFile)) {
            String cacheData = scanner.useDelimiter("\\A").next();
            Logger.infof(TAG, "readLocalConfig : %s", cacheData);
            SDKConfig config = this.parseConfig(cacheData);
            if (null != config) {
                return config;
            }

            // A file that exists but does not parse yields a fresh default SDKConfig rather than
            // the asset config.
            return this.defaultConfig();
        }
        catch (Throwable e) {
            Logger.errorf(TAG, "readLocalConfig failed: %s", e.getMessage());
            return this.loadDefault();
        }
    }


    /**
     * Returns null if the bundled asset text cannot be parsed.
     */
    private SDKConfig loadDefault() {
        Context context = options.getContext();
        String configData = Utils.readFromAssets(context, "config.json");
        return this.parseConfig(configData);
    }


    private SDKConfig defaultConfig() {
        return new SDKConfig();
    }


    /**
     * Ignores a listener already present, so each one is notified once per change.
     */
    public void registerConfigChanged(IConfigable configable) {
        if (configableList.contains(configable)) {
            return;
        }

        configableList.add(configable);
    }

    public void removeConfigChanged(IConfigable configable) {
        if (!configableList.contains(configable)) {
            return;
        }
        configableList.remove(configable);
    }
}
