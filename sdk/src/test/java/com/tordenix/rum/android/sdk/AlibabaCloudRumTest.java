/*
 * Runs the SDK's public API end to end under Robolectric against a stub collector that serves a
 * config and records uploads. One test walks the whole lifecycle: refused starts, a successful
 * start, each kind of custom record, the network trace config, and stop, checking uploaded records
 * by key and value.
 */
package com.tordenix.rum.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.core.CaptureManager;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.capture.resource.customResource.Measuring;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceProtocol;
import com.tordenix.rum.stubs.collector.Collector;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tordenix.rum.test.RumTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AlibabaCloudRumTest {
    private Collector collector;

    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
        }
    }

    /**
     * Drains queued public API tasks and flushes the tracer before polling, so the record has been
     * handed on toward the collector; returns null when no match arrives within 10 seconds.
     */
    private JSONObject await(String key, String value) throws Exception {
        AlibabaCloudRum.awaitPublicApiTasksForTest(5000);
        OtelTracer.flushAndAwait(5000);
        return RumTestSupport.awaitRecord(collector, key, value, 10000);
    }

    /** The whole lifecycle: the SDK starts once a process, and stop is final. */
    @Test
    public void startRunsThePublicApiAndStopEndsIt() throws Exception {
        String asset = new String(Files.readAllBytes(new File("src/main/assets/rum_android_config.json").toPath()), "UTF-8");
        File served = File.createTempFile("rum_config", ".json");
        Files.write(served.toPath(), asset.replaceFirst("\\{", "{\"tracing\":{\"enable\":true,\"rules\":[{\"match\":\"127.0.0.1\","
                + "\"match_exp\":\"equals\",\"enable\":true,\"sampling\":100,\"protocols\":[\"w3c\"]}]},").getBytes("UTF-8"));
        collector = Collector.start(0, served);

        AlibabaCloudRum.setWorkspace(null);
        AlibabaCloudRum.setServiceId(null);
        AlibabaCloudRum.setCustomEvent("before-start", null, null, null, null);
        AlibabaCloudRum.start(RuntimeEnvironment.getApplication(), "", "app");
        // Neither call leaves IDLE: one passes an empty endpoint, the other lacks workspace and
        // service id, both cleared to null above.
        AlibabaCloudRum.start(RuntimeEnvironment.getApplication(), collector.endpoint(), "app");
        assertSame(AlibabaCloudRum.StartupState.IDLE, AlibabaCloudRum.startupState.get());

        AlibabaCloudRum.setWorkspace("ws");
        AlibabaCloudRum.setServiceId("svc");
        AlibabaCloudRum.start(RuntimeEnvironment.getApplication(), collector.endpoint(), "app", true);
        // An event sent while startup is still running is kept and uploaded, asserted below,
        // unlike the one sent before start.
        AlibabaCloudRum.setCustomEvent("during-start", "1", null, null, null);
        assertTrue(AlibabaCloudRum.awaitInitTasksForTest(20000));
        assertSame(AlibabaCloudRum.StartupState.READY, AlibabaCloudRum.startupState.get());
        assertTrue(CaptureManager.getInstance().services.get("customevent").isInstalled());
        assertNotNull(await("custom.name", "during-start"));

        AlibabaCloudRum.setUserName("alice");
        AlibabaCloudRum.setCustomLog("hello", "greeting", "warn", null, null);
        assertEquals("alice", await("custom.log_content", "hello").getString("user.name"));
        AlibabaCloudRum.setCustomException(new IllegalArgumentException("bad"));
        assertNotNull(await("exception.name", "java.lang.IllegalArgumentException"));
        AlibabaCloudRum.reportException("NativeError", "native", "SIGABRT", "abort()");
        assertEquals("native", await("exception.name", "NativeError").getString("exception.subtype"));
        Measuring measuring = new Measuring();
        measuring.setSize(512);
        // Status 500 with success false is uploaded as resource.success "0"; trace id and size
        // come from the given TraceContext and Measuring.
        AlibabaCloudRum.reportCustomResource("api", "https://shop.example/pay", "POST", 500, "server error", false,
                "grpc", new TraceContext("4bf92f3577b34da6a3ce929d0e0e4736", "00abbad3b4a0df1b", TraceProtocol.W3C), measuring);
        JSONObject resource = await("resource.url", "https://shop.example/pay");
        assertEquals("0", resource.getString("resource.success"));
        assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", resource.getString("resource.trace_id"));
        assertEquals("512", resource.getString("resource.size"));
        AlibabaCloudRum.startView("v-1", 40, "Checkout", "screen");
        // A start and stop with the same id and number produce one view record named after the
        // start call.
        AlibabaCloudRum.stopView("v-1", 40, "screen", null);
        assertNotNull(await("view.name", "Checkout"));

        Map<String, Object> trace = AlibabaCloudRum.getNetworkTraceConfig();
        // Enabled because of the tracing block written into the served config.
        assertEquals(Boolean.TRUE, trace.get("enable"));
        assertNotNull(AlibabaCloudRum.getDeviceId());
        // The event sent before start was never uploaded, so a 1 ms poll finds nothing.
        assertNull(RumTestSupport.awaitRecord(collector, "custom.name", "before-start", 1));

        AlibabaCloudRum.stop();
        // After stop the custom event service is uninstalled, and events sent afterwards are not
        // uploaded.
        assertTrue(!CaptureManager.getInstance().services.get("customevent").isInstalled());
        AlibabaCloudRum.setCustomEvent("after-stop", null, null, null, null);
        assertNull(await("custom.name", "after-stop"));
    }
}
