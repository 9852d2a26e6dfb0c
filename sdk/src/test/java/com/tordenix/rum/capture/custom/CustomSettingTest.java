/*
 * Tests the public CustomSetting entry points against the stub collector. Each custom capture is
 * created on the shared SdkConfig singleton, installed with its entry from the default config
 * asset, and uninstalled at the end. Recorded events, logs and exceptions are then looked up at
 * the collector by a key and value. Further cases cover a capture kept off by the config in force
 * at install and later turned on through CaptureManager. They also cover an uninstall put off
 * while the pipeline holds data, and a performance capture polled until it has a span. Absence is
 * checked with a 500 ms wait placed after a record that must arrive.
 */
package com.tordenix.rum.capture.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.core.CaptureManager;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.customcapture.CustomCrashCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomEventCapture;
import com.tordenix.rum.android.sdk.customcapture.CustomLogCapture;
import com.tordenix.rum.android.sdk.holder.ComponentHolder;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.perf.PerformanceCapture;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.spec.CaptureSpec;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.utils.ExceptionUtils;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomSettingTest {
    private Collector collector;
    /**
     * The process-wide SdkConfig singleton, so setExtraInfo and setAppConfig calls carry over
     * between tests.
     */
    private final SdkConfig state = SdkConfig.AppConfigHolder.getInstance();

    @Before
    public void setUp() throws Exception {
        // startCollector also points the state at the collector and resets the default config
        // before each test.
        collector = RumTestSupport.startCollector(null);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    @Test
    public void customEventLogAndExceptionsAreRecorded() throws Exception {
        CustomEventCapture events = CustomEventCapture.create(state, OtelTracer.getInstance());
        // captureType() is used to look up the asset entry, which captureConfig matches
        // case-insensitively by name.
        events.install(RumTestSupport.captureConfig(events.captureType()));
        CustomLogCapture logs = CustomLogCapture.create(state, OtelTracer.getInstance());
        logs.install(RumTestSupport.captureConfig(logs.captureType()));
        CustomCrashCapture crashes = CustomCrashCapture.create(state, OtelTracer.getInstance());
        crashes.install(RumTestSupport.captureConfig(crashes.captureType()));
        // Extra info set on the state is expected to be merged into each event's properties, next
        // to the event's own ones.
        state.setExtraInfo(Collections.singletonMap("tier", "gold"));

        // The (Object) cast makes singletonMap infer Map<String, Object> instead of Map<String,
        // Integer>.
        CustomSetting.recordCustomEvent("checkout", "42", "shop", null, Collections.singletonMap("step", (Object) 2));
        JSONObject event = RumTestSupport.awaitRecord(collector, "custom.name", "checkout", 10000);
        assertEquals("42", event.getString("custom.value"));
        assertEquals("event", event.getString("custom.type"));
        // properties arrives as a JSON string inside the record and is parsed again.
        JSONObject properties = new JSONObject(event.getString("properties"));
        assertEquals("gold", properties.getString("tier"));
        assertEquals(2, properties.getInt("step"));

        // With every optional argument null, the log falls back to the name "default" and the
        // level "info".
        CustomSetting.recordCustomLog("paid", null, null, null, null);
        JSONObject log = RumTestSupport.awaitRecord(collector, "custom.log_content", "paid", 10000);
        assertEquals("default", log.getString("custom.name"));
        assertEquals("info", log.getString("custom.log_level"));

        IllegalStateException thrown = new IllegalStateException("boom");
        // The name comes from the exception's class, so the record is looked up as
        // java.lang.IllegalStateException.
        CustomSetting.recordCustomException(ExceptionUtils.getExceptionName(thrown), thrown.getMessage(),
                ExceptionUtils.getStackTraceString(thrown));
        JSONObject crash = RumTestSupport.awaitRecord(collector, "exception.name", "java.lang.IllegalStateException", 10000);
        assertTrue(crash.getString("exception.stack").contains("boom"));
        // A name, message and stack supplied as plain strings, with no Throwable behind them.
        CustomSetting.recordCustomException("PaymentError", "card declined", "at pay()");
        assertNotNull(RumTestSupport.awaitRecord(collector, "exception.name", "PaymentError", 10000));
        events.uninstall(RumTestSupport.captureConfig(events.captureType()));
        logs.uninstall(RumTestSupport.captureConfig(logs.captureType()));
        crashes.uninstall(RumTestSupport.captureConfig(crashes.captureType()));
    }

    /** The config in force at install keeps a capture off; a later config that turns it on installs it. */
    @Test
    public void aCaptureTheConfigTurnsOffAtInstallRecordsOnlyOnceAConfigTurnsItOn() throws Exception {
        AppConfig off = RumTestSupport.defaultConfig();
        for (CaptureConfig capture : off.getCaptures()) {
            // Every entry keeps its asset setting except "customevent", which is forced off.
            capture.setEnabled(!capture.getName().equals("customevent") && capture.getEnabled());
        }
        state.setAppConfig(off);
        CaptureManager manager = new CaptureManager(state, OtelTracer.getInstance());
        CustomEventCapture events = CustomEventCapture.create(state, OtelTracer.getInstance());
        // Registering under the config in force leaves the event capture uninstalled, so the event
        // recorded on the next line is dropped.
        manager.registerServices(Collections.singletonMap(events.captureName(), (CaptureSpec) events));
        CustomSetting.recordCustomEvent("while-off", null, null, null, null);

        AppConfig on = RumTestSupport.defaultConfig();
        state.setAppConfig(on);
        // The changed config turns "customevent" on, and the manager installs the capture.
        manager.onConfigChanged(on);
        CustomSetting.recordCustomEvent("turned-on", null, null, null, null);
        assertNotNull(RumTestSupport.awaitRecord(collector, "custom.name", "turned-on", 10000));
        // Checked after "turned-on" has arrived, so the short 500 ms wait is enough to show
        // "while-off" was never sent.
        assertNull(RumTestSupport.awaitRecord(collector, "custom.name", "while-off", 500));
        events.uninstall(RumTestSupport.captureConfig(events.captureType()));
    }

    @Test
    public void anUninstalledCaptureSendsNothing() throws Exception {
        CustomEventCapture events = CustomEventCapture.create(state, OtelTracer.getInstance());
        events.install(RumTestSupport.captureConfig(events.captureType()));
        events.uninstall(RumTestSupport.captureConfig(events.captureType()));
        CustomSetting.recordCustomEvent("ignored", null, null, null, null);
        // The Flutter crash still arrives after the event capture is uninstalled, which shows the
        // collector path works while the event is dropped.
        CustomSetting.recordFlutterCrash("FlutterError", "null check", "#0 main");
        assertNotNull(RumTestSupport.awaitRecord(collector, "exception.name", "FlutterError", 10000));
        assertNull(RumTestSupport.awaitRecord(collector, "custom.name", "ignored", 500));
    }

    /** An uninstall put off while the pipeline still holds data takes place once it is idle; a reinstall then works. */
    @Test
    public void anUninstallPutOffWhileThePipelineIsBusyTakesPlaceOnceItIsIdle() throws Exception {
        CustomEventCapture events = CustomEventCapture.create(state, OtelTracer.getInstance());
        CaptureConfig config = RumTestSupport.captureConfig(events.captureType());
        events.install(config);
        @SuppressWarnings("unchecked")
        ICapturePipeline<String> pipeline = (ICapturePipeline<String>) events.pipeline;
        // Pending data marks the pipeline busy, so the uninstall on the next line is put off.
        pipeline.addProcessingData("pending");
        events.uninstall(config);
        // Once the last pending item is removed the pipeline is idle and the put-off uninstall
        // takes place, so "after-idle" is dropped.
        pipeline.removeProcessingData("pending");
        CustomSetting.recordCustomEvent("after-idle", null, null, null, null);

        // A reinstall after the delayed uninstall must work normally again.
        events.install(config);
        CustomSetting.recordCustomEvent("reinstalled", null, null, null, null);
        assertNotNull(RumTestSupport.awaitRecord(collector, "custom.name", "reinstalled", 10000));
        assertNull(RumTestSupport.awaitRecord(collector, "custom.name", "after-idle", 500));
        events.uninstall(config);
    }

    @Test
    public void performanceCaptureSamplesTheCpu() throws Exception {
        PerformanceCapture perf = PerformanceCapture.create(state, OtelTracer.getInstance());
        perf.install(RumTestSupport.captureConfig(perf.captureType()));
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 seconds until the component holder has a span.
        while ((ComponentHolder.component == null || ComponentHolder.component.getSpan() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        perf.uninstall(RumTestSupport.captureConfig(perf.captureType()));
        // If the wait timed out, the null component or span makes this line throw and fail the
        // test.
        assertTrue(ComponentHolder.component.getSpan().end >= 0);
    }
}
