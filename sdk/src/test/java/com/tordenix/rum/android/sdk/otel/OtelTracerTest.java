/*
 * Starts a stub collector, points the shared SDK configuration at it, initialises the tracer and
 * then starts three root spans, checking which of them reach the collector and with which
 * attributes. Process-wide state (view id, network data, session id) is set before the spans are
 * started, because each record is expected to carry those values as flat keys. The collector is
 * stopped after the test even if an assertion fails.
 */
package com.tordenix.rum.android.sdk.otel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.y0.ViewTracker;
import com.tordenix.rum.android.sdk.z0.NetworkMonitor;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.stubs.collector.Collector;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtelTracerTest {
    /**
     * Kept in a field so tearDown can stop it even when the test fails before reaching its end.
     */
    private Collector collector;

    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
        }
    }

    private static Map<String, Object> customEvent() {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("event_type", "custom");
        attrs.put("custom.type", "event");
        return attrs;
    }

    @Test
    public void sampledSpansReachTheCollectorWithTheGlobalAttributes() throws Exception {
        collector = Collector.start(0, File.createTempFile("rum_config", ".json"));
        // The holder hands out one shared configuration; every setter runs before init, which is
        // given this state.
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        state.setContext(RuntimeEnvironment.getApplication());
        state.setEndpoint(collector.endpoint());
        state.setWorkspace("ws");
        state.setServiceId("svc");
        state.setAppVersion("1.2.3");
        state.setUserName("alice");
        new OtelTracer().init(state);

        // These static values are set before any span starts, so they appear on the records
        // checked below.
        ViewTracker.setViewId("view-1");
        NetworkData wifi = new NetworkData();
        wifi.setConnectionType("WIFI");
        NetworkMonitor.updateNetworkData(wifi);
        // The span started under session "s1-00" is expected not to reach the collector; only the
        // two started under "s1-01" are counted.
        SessionManager.sessionId = "s1-00";
        OtelTracer.startRootSpan("unsampled", customEvent());
        SessionManager.sessionId = "s1-01";
        OtelTracer.startRootSpan("first", customEvent());
        OtelTracer.startRootSpan("second", customEvent());
        // The flush must report true within 5000 ms before the collector is polled.
        assertTrue(OtelTracer.flushAndAwait(5000));

        // Waits up to 10000 ms for two records; the size check on records() then rules out a third
        // one, the span from "s1-00", having arrived as well.
        List<String> records = collector.awaitRecords(2, 10000);
        assertEquals(2, collector.records().size());
        // Records keep start order, so index 0 is "first"; each value set above comes back as its
        // own top-level key.
        JSONObject first = new JSONObject(records.get(0));
        assertEquals("first", first.getString("name"));
        assertEquals("1.2.3", first.getString("app.version"));
        assertEquals("svc", first.getString("service_id"));
        assertEquals("s1-01", first.getString("session.id"));
        assertEquals("view-1", first.getString("view.id"));
        assertEquals("alice", first.getString("user.name"));
        assertEquals("Android", first.getString("os.type"));
        assertEquals("WIFI", first.getString("net.model"));
        // The test never sets a device id, so only a non-empty value is checked.
        assertTrue(first.getString("device.id").length() > 0);
        assertEquals("second", new JSONObject(records.get(1)).getString("name"));
    }
}
