package com.tordenix.rum.capture.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureANRServiceTest {
    private Collector collector;

    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
        }
    }

    @Test
    public void detectedAnrIsSavedAndReportedOnTheNextStartWithTheMainThreadStack() throws Exception {
        collector = RumTestSupport.startCollector(null);
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        CaptureConfig config = RumTestSupport.captureConfig("anr");
        CaptureANRService service = CaptureANRService.create(state, OtelTracer.getInstance());
        service.install(config);
        // the native monitor calls back on its own thread when SIGQUIT arrives
        Thread monitor = new Thread(CaptureANRService::onSigQuitReceived, "anr-monitor");
        monitor.start();
        monitor.join();
        service.uninstall(config);

        CaptureANRService nextStart = CaptureANRService.create(state, OtelTracer.getInstance());
        nextStart.install(config);
        JSONObject record = RumTestSupport.awaitRecord(collector, "name", "ANR", 10000);
        nextStart.uninstall(config);
        JSONObject main = new JSONArray(record.getString("exception.stack")).getJSONObject(0);
        assertEquals(Looper.getMainLooper().getThread().getName(), main.getString("call_stack.thread.name"));
        assertTrue(main.getString("call_stack.info").contains(getClass().getName()));
    }
}
