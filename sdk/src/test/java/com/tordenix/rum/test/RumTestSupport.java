package com.tordenix.rum.test;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.config.ConfigManager;
import com.tordenix.rum.stubs.collector.Collector;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests' shared setup: the collector on a free port, the SDK state pointed at it, the tracer initialised
 * and a sampled session, with the default config asset in force.
 */
public final class RumTestSupport {

    public static Collector startCollector(String servedConfigJson) throws Exception {
        File config = File.createTempFile("rum_config", ".json");
        // A null config is served as "{}".
        Files.write(config.toPath(), (servedConfigJson == null ? "{}" : servedConfigJson).getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, so tests never clash on a port.
        Collector collector = Collector.start(0, config);
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        state.setContext(RuntimeEnvironment.getApplication());
        state.setEndpoint(collector.endpoint());
        state.setWorkspace("ws");
        state.setServiceId("svc");
        state.setSampled(true);
        state.setStopped(false);
        // The asset config is put in force directly; the served config is only reached by a fetch.
        state.setAppConfig(defaultConfig());
        new OtelTracer().init(state);
        // The -01 ending matches the lastSessionId the native crash tests set.
        SessionManager.sessionId = "test-session-01";
        return collector;
    }

    public static AppConfig defaultConfig() {
        return ConfigManager.parseConfig(Utils.readAssetAsString(RuntimeEnvironment.getApplication(), "rum_android_config.json"));
    }

    /** The default config asset's entry for the capture with that type or name. */
    public static CaptureConfig captureConfig(String name) {
        for (CaptureConfig config : defaultConfig().getCaptures()) {
            // The match ignores case, so "crash" finds an entry named in any case.
            if (config.getName().equalsIgnoreCase(name)) {
                return config;
            }
        }
        return null;
    }

    /** Waits for the first record whose {@code key} has {@code value}; null when none came in time. */
    public static JSONObject awaitRecord(Collector collector, String key, String value, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (int seen = 0; System.currentTimeMillis() < end; ) {
            // The wait asks for one record more than already checked, so each record is parsed
            // once. It is at least 1 ms, so a deadline reached between the checks still gives one
            // short wait.
            List<String> records = collector.awaitRecords(seen + 1, Math.max(1, end - System.currentTimeMillis()));
            for (; seen < records.size(); seen++) {
                JSONObject record = new JSONObject(records.get(seen));
                // optString gives null for a missing key, so records without it are skipped.
                if (value.equals(record.optString(key, null))) {
                    return record;
                }
            }
        }
        return null;
    }
}
