/*
 * Tests ConfigManager against a stub collector that serves a config file. On start, the local
 * asset config is returned at once, while the config fetched from the collector is handed to
 * registered listeners and installed on the shared state. A malformed config callback leaves the
 * installed config unchanged. Further tests cover parsing a config without collectors and a custom
 * network interface in ConfigServerHttpTool, which is reset afterwards.
 */
package com.tordenix.rum.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;



import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.q0.ConfigListener;
import com.tordenix.rum.android.sdk.view.CaptureViewService;
import com.tordenix.rum.stubs.collector.Collector;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private Collector collector;

    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
        }
    }

    /**
     * Finds a capture entry by exact name; returns null when the config has none.
     */
    private CaptureConfig capture(AppConfig config, String name) {
        for (CaptureConfig c : config.getCaptures()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void startFallsBackToTheAssetThenAppliesTheFetchedConfig() throws Exception {
        File served = File.createTempFile("rum_config", ".json");
        // The served config sets session sampling to 0 and turns "view" off, both unlike the
        // asset, so the test can tell which config is in force.
        Files.write(served.toPath(), ("{\"enable\":true,\"session\":{\"sampling\":0},"
                + "\"collectors\":[{\"name\":\"view\",\"enable\":false,\"sampling\":100}]}").getBytes("UTF-8"));
        // Port 0 lets the stub collector pick a free port, which endpoint() then reports.
        collector = Collector.start(0, served);

        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        state.setContext(RuntimeEnvironment.getApplication());
        state.setEndpoint(collector.endpoint());
        state.setWorkspace("ws");
        state.setServiceId("svc");

        ConfigManager manager = ConfigManager.getInstance();
        AtomicReference<AppConfig> received = new AtomicReference<>();
        manager.registerConfigChanged(new ConfigListener() {
            @Override
            public void onConfigChanged(AppConfig config) {
                received.set(config);
            }

            @Override
            public void onCaptureConfigChanged(CaptureConfig config) {
            }
        });
        manager.init(state, new OtelTracer());

        // start() returns the asset config first: sampling 100 and "view" enabled.
        AppConfig local = manager.start();
        assertEquals(100, local.getSampleRate(), 0);
        assertTrue(capture(local, "view").getEnabled());

        // Polls every 20 ms for up to 10 seconds until the listener has received the fetched
        // config.
        for (long end = System.currentTimeMillis() + 10000; received.get() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        AppConfig fetched = received.get();
        // The same object the listener received is the one installed on the state.
        assertSame(fetched, state.getAppConfig());
        assertEquals(0, fetched.getSampleRate(), 0);
        assertFalse(capture(fetched, "view").getEnabled());
        // The current session id keeps its "-01" suffix, while a newly generated one is expected
        // to end in "-00" under the fetched sampling of 0.
        assertTrue(SessionManager.getSessionId().endsWith("-01"));
        assertTrue(SessionManager.generateSessionId().endsWith("-00"));

        // Truncated JSON is passed to the callback; the installed config must stay the same
        // object.
        ConfigManager.configCallback("{\"enable\": tru", null, null);
        assertSame(fetched, state.getAppConfig());

        assertNotNull(manager.getLocalConfig());
        // The local config is expected to now carry the fetched sampling of 0, not the asset's
        // 100.
        assertEquals(0, manager.getLocalConfig().getSampleRate(), 0);
    }

    @Test
    public void aConfigWithoutCollectorsHasNoCaptureForAService() {
        AppConfig config = ConfigManager.parseConfig("{\"enable\":true}");
        // With no "collectors" array, findCapture returns null for the view service.
        assertNull(config.findCapture(new CaptureViewService(SdkConfig.AppConfigHolder.getInstance(), new OtelTracer())));
    }

    @Test
    public void aCustomNetworkSuccessWithoutRequestIdKeepsItsStatus() {
        // The custom network interface answers every request with status 200 and an empty JSON
        // body.
        ConfigServerHttpTool.setNetworkInterface((url, method, headers, params) -> {
            ConfigServerHttpTool.NetworkResponse response = new ConfigServerHttpTool.NetworkResponse();
            response.statusCode = 200;
            response.body = "{}".getBytes();
            return response;
        });
        try {
            // The status must stay 200 even though the body has no request id.
            assertEquals(200, ConfigServerHttpTool.android_http_post("https://127.0.0.1/RUM/config", "GET", null, null).getStatusCode());
        } finally {
            // Reset in finally so later tests use the default network path even if the assertion
            // fails.
            ConfigServerHttpTool.setNetworkInterface(null);
        }
    }
}
