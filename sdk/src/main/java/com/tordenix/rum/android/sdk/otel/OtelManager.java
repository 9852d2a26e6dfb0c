/*
 * Builds telemetry records and routes them to a local store and a log producer client. init, or
 * initForTest, must run first: it fills the static globalAttributes map from the app
 * configuration, device and OS info, and sets the static client. buildEvent then seeds each
 * ResourceRecord with those globals. It fills the caller's attribute map with session, view, user
 * and network values that are still missing, copies every entry in, and can hand the record to
 * send. send stores every record locally but passes it to the client only when its session.id ends
 * with "-01". All of this state is static, so each instance shares it and the last init wins.
 */
package com.tordenix.rum.android.sdk.otel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.config.RumContext;
import com.tordenix.rum.android.sdk.info.DeviceInfo;
import com.tordenix.rum.android.sdk.info.OsInfo;
import com.tordenix.rum.android.sdk.logging.RumLogger;
import com.tordenix.rum.android.sdk.monitor.PerformanceMonitor;
import com.tordenix.rum.android.sdk.network.NetworkMonitor;
import com.tordenix.rum.android.sdk.perf.PerformanceSnapshot;
import com.tordenix.rum.android.sdk.platform.PlatformInfo;
import com.tordenix.rum.android.sdk.record.LocalRecordStore;
import com.tordenix.rum.android.sdk.record.ResourceRecord;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.view.ViewTracker;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.producer.Log;
import com.tordenix.rum.producer.LogProducerClient;
import com.tordenix.rum.producer.LogProducerConfig;
import com.tordenix.rum.producer.LogProducerException;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.json.JSONObject;

public class OtelManager {


    public static final String TAG = "AlibabaCloudOTel";

    /**
     * Shared by every record created through newEvent or buildEvent, and by every instance.
     * Entries are only added or overwritten, never removed.
     */
    public static Map<String, Object> globalAttributes = new HashMap<>();

    /**
     * Set by init or initForTest; send reads it, so one of them must run before any record is
     * sent.
     */
    public static LogProducerClient client;

    @Nullable
    public RumContext appConfig;
    /**
     * Points at the most recently constructed OtelManager; getInstance returns null until a
     * constructor has run.
     */
    public static OtelManager instance;


    public static synchronized OtelManager getInstance() {
        return instance;
    }

    public OtelManager() {
        instance = this;
    }

    /**
     * Null check shared by the put helpers; any null argument makes them a silent no-op.
     */
    public static boolean isValidValue(@Nullable ResourceRecord event, @Nullable String key, @Nullable Object value) {
        return event != null && key != null && value != null;
    }

    public static ResourceRecord newEvent(@Nullable String name) {
        return new ResourceRecord(globalAttributes, name);
    }

    /**
     * A null event is ignored. Otherwise the record is prepared before it is logged and stored, so
     * both see the prepared form.
     */
    public static void send(@Nullable ResourceRecord event) {
        if (event == null) {
            return;
        }
        event.prepare();
        RumLogger.trace(TAG, event.toString());

        // add local
        LocalRecordStore.add(event);
        // Every record goes to the local store, but only those passing isFirstInSession are
        // wrapped in a Log with the attributes as JSON content and handed to client.
        if (OtelManager.isFirstInSession(event)) {
             Log log = new Log();
            log.putContent(new JSONObject(event.getAttributes()));
            OtelManager.client.addLog(log);
        }
    }

    /**
     * Returns false when attributes are null, session.id is absent or empty, or its suffix
     * differs. For example "abc-01" gives true and "abc-02" gives false. A non-String session.id
     * value would fail the cast.
     */
    public static boolean isFirstInSession(ResourceRecord item) {
        if (item.getAttributes() == null || !item.getAttributes().containsKey("session.id")) {
            return false;
        }
        String sessionId = (String) item.getAttributes().get("session.id");
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }

        if (sessionId.endsWith("-01")) {
            return true;
        }

        return false;
    }


    /**
     * Values longer than 1,024,000 characters are cut to that length. A 1,500,000-character string
     * keeps its first 1,024,000 characters.
     */
    public static void putString(@Nullable ResourceRecord event, @Nullable String key, @Nullable String value) {
        if (!isValidValue(event, key, value)) {
            return;
        }

        if (value.length() > 1024 * 1000) {
            value = value.substring(0, 1024 * 1000);
        }

        event.put(key, value);
    }

    public static void putBoolean(ResourceRecord event, @Nullable String key, @Nullable Boolean value) {
        if (!isValidValue(event, key, value)) {
            return;
        }

        event.put(key, value);
    }

    public static void putLong(@Nullable ResourceRecord event, @Nullable String key, @Nullable Long value) {
        if (!isValidValue(event, key, value)) {
            return;
        }


        event.put(key, value);
    }

    public static void putInteger(@Nullable ResourceRecord event, @Nullable String key, @Nullable Integer value) {
        if (!isValidValue(event, key, value)) {
            return;
        }

        event.put(key, value);
    }

    /**
     * Same as the three-argument form with sumbit true, so the record is always sent.
     */
    public static ResourceRecord createEvent(@Nullable String eventType, @Nullable Map<String, Object> attributes) {
       return buildEvent(eventType, attributes, true, false);
    }


    public static ResourceRecord createEvent(@Nullable String eventType, @Nullable Map<String, Object> attributes, boolean sumbit) {
        return buildEvent(eventType, attributes, sumbit, false);
    }

    /**
     * The caller's attributes map is modified in place, so the defaults added here stay visible to
     * the caller afterwards. With a null map the record carries only the globals and the name.
     * buildUpload is not read.
     */
    public static ResourceRecord buildEvent(@Nullable String eventType, @Nullable Map<String, Object> attributes, boolean sumbit, boolean buildUpload) {
        ResourceRecord event = new ResourceRecord(globalAttributes, eventType);

        if (attributes != null) {

            // Values already in the map win over session, view, user and network defaults, even
            // when the caller's value is null.
            putIfAbsent(attributes, "session.id", SessionManager.sessionId);
            putIfAbsent(attributes, "view.id", ViewTracker.viewId);
            putIfAbsent(attributes, "view.name", ViewTracker.viewName);


            putIfAbsent(attributes, "user.id", RumContext.Holder.getInstance().getUserId());
            putIfAbsent(attributes, "user.name", RumContext.Holder.getInstance().getUserName());
            putIfAbsent(attributes, "user.tags", RumContext.Holder.getInstance().getUserTags());
            putIfAbsent(attributes, "properties", RumContext.Holder.getInstance().getProperties());


            // Every event built from a non-null map gets times = 1 unless the caller set it.
            putIfAbsent(attributes, "times", 1);


            // Network fields are added only when the monitor has data; with no data, both keys are
            // left out unless the caller supplied them.
            NetworkData networkData = NetworkMonitor.getNetworkData();
            if (networkData != null) {
                putIfAbsent(attributes, "net.model", networkData.getConnectionType());
                putIfAbsent(attributes, "net.ip", networkData.getLocalAddress());

            }

            // Runs after all defaults are merged, so the record receives the caller's values plus
            // the defaults in one pass.
            for (String key : attributes.keySet()) {
                Object value = attributes.get(key);
                event.put(key, value);
            }
        }

        if (sumbit) {
            send(event);
        }

        return event;
    }

    /**
     * Skips the key when it is already present or when the default is null, so a missing value
     * never writes a null entry.
     */
    public static void putIfAbsent(Map<String, Object> attributes, String key, Object value) {
        if (!attributes.containsKey(key)) {
            if (value == null) {
                return;
            }
            attributes.put(key, value);
        }
    }

    /**
     * appConfig must be stored before buildAttributes and buildUploadUrl, because buildUploadUrl
     * reads the field rather than the parameter.
     */
    public void init(RumContext appConfig) throws LogProducerException {
        RumLogger.verbose(TAG, "Init otel start");
        System.setProperty("otel.logging.level", "DEBUG");

        this.appConfig = appConfig;
        buildAttributes(appConfig);


        try {

            // The upload URL is the only configuration-derived argument; the other five are fixed
            // strings.
            LogProducerConfig config = new LogProducerConfig(buildUploadUrl(),
                    "project",
                    "logstore",
                    "ak",
                    "sk",
                    "RUM");

            OtelManager.client = new LogProducerClient(config);

            RumLogger.info(TAG, "Init otel success");
        } catch (LogProducerException ex) {
            // The failure is logged and rethrown, so client keeps whatever value it had before
            // this call.
            RumLogger.error(TAG, "Init otel failed " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Skips the producer setup and installs the supplied client directly, leaving the upload URL
     * unbuilt.
     */
    @TestOnly
    public void initForTest(RumContext appConfig, LogProducerClient client) {
        this.appConfig = appConfig;
        buildAttributes(appConfig);
        OtelManager.client = client;

    }


    /**
     * Writes into the shared static map and returns that same map, not a copy. Keys guarded by
     * null checks below keep any value from an earlier call when the new value is null.
     */
    public final Map<String, Object> buildAttributes(RumContext appConfig) {

        globalAttributes.put("app.version", appConfig.getAppVersion());
        globalAttributes.put("app.channel", appConfig.getChannel());
        globalAttributes.put("app.type", appConfig.getAppType());
        globalAttributes.put("app.package", appConfig.getPackageName());
        globalAttributes.put("app.env", appConfig.getEnv());

        globalAttributes.put("workspace", appConfig.getWorkspace());
        globalAttributes.put("service_id", appConfig.getServiceId());

        globalAttributes.put("_v", "2.0.3");
        globalAttributes.put("alr.protocol.version", "0.1.0-2025011401");


        // Performance values are copied only when a snapshot exists and it has both CPU and memory
        // parts; otherwise all four keys are skipped.
        PerformanceSnapshot profile = PerformanceMonitor.current;
        if (profile != null && profile.getCpu() != null && profile.getMemory() != null) {
            globalAttributes.put("system.cpu.utilization", profile.getCpu().systemUsage);
            globalAttributes.put("process.cpu.utilization", profile.getCpu().processUsage);
            globalAttributes.put("system.memory.utilization", profile.getMemory().getSystemUsage());
            globalAttributes.put("process.memory.utilization", profile.getMemory().processUsage);
        }

        PlatformInfo platformInfo = PlatformInfo.get(appConfig.getContext());
        DeviceInfo device = platformInfo.getDeviceInfo();
        String deviceId;
        // A non-empty device id from the configuration overrides the one read from the device. The
        // chosen id is also written back to the RumContext holder.
        if (TextUtils.isEmpty(appConfig.getDeviceId())) {
            deviceId = device.getDeviceId();
        } else {
            deviceId = appConfig.getDeviceId();
        }
        globalAttributes.put("device.id", deviceId);
        globalAttributes.put("device.brand", device.getBrand());
        globalAttributes.put("device.model", device.getModel());
        globalAttributes.put("device.name", device.getName());
        globalAttributes.put("device.arch", device.getArch());
        globalAttributes.put("device.sr", device.getScreenResolution());
        globalAttributes.put("device.type", "mobile");
        RumContext.Holder.getInstance().setDeviceId(deviceId);


        OsInfo os = platformInfo.getOsInfo();
        globalAttributes.put("os.build_id", os.getBuildId());
        globalAttributes.put("os.description", os.getDescription());
        globalAttributes.put("os.type", os.getType());
        globalAttributes.put("os.version", os.getVersion());

        globalAttributes.put("os.container", appConfig.getContainer());
        // os.container_version is filled from the app version, the same value as app.version.
        globalAttributes.put("os.container_version", appConfig.getAppVersion());

        globalAttributes.put("android.os.api_level", os.getApiLevel());
        globalAttributes.put("system.uptime", os.getUptime());

        globalAttributes.put("system.language", os.getLanguage());
        globalAttributes.put("os.user_agent", "");
        globalAttributes.put("signal.strength", os.getSignalStrength());
        if (os.getMemoryLimit() != null) {
            globalAttributes.put("system.memory.limit", os.getMemoryLimit());
        }
        if (os.getDiskLimit() != null) {
            globalAttributes.put("system.disk.limit", os.getDiskLimit());
        }
        if (os.getBattery() != null) {
            globalAttributes.put("system.battery", os.getBattery());
        }


        // Reads context, service id and user id from the RumContext holder, not from the appConfig
        // parameter. A service id "svc" gives a preferences file named "svc_rum". apply writes
        // asynchronously.
        SharedPreferences sharedPreferences = RumContext.Holder.getInstance().getContext().getSharedPreferences(RumContext.Holder.getInstance().getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user.id", RumContext.Holder.getInstance().getUserId());
            editor.apply();
        }

        return globalAttributes;
    }


    public final String buildUploadUrl() {
        PlatformInfo platformInfo = PlatformInfo.get(appConfig.getContext());
        // deviceId here is always the one read from the device, even when the configuration
        // supplies its own id.
        String url = String.format("https://%s%s?deviceId=%s&version=%s", appConfig.getEndpoint(), "/rum/mobile/upload", platformInfo.getDeviceInfo().getDeviceId(), appConfig.getAppVersion());
        if (!TextUtils.isEmpty(appConfig.getWorkspace())) {
            url = url + "&workspace=" + appConfig.getWorkspace();
        }
        if (!TextUtils.isEmpty(appConfig.getServiceId())) {
            url = url + "&service_id=" + appConfig.getServiceId();
        }
        return url;
    }

}
