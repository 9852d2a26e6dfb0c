/*
 * Checks that marking the code start time and then starting the first activity produces a
 * cold-launch record. The activity lifecycle capture is installed with the default "view" entry
 * and reports to a stub collector. The test waits for a record whose application.state is
 * "cold_launch" and checks its name and duration. tearDown uninstalls the service and stops the
 * collector.
 */
package com.tordenix.rum.capture.core.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.capture.activity.CaptureActivityLifecycleService;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartCounterTest {
    private Collector collector;
    private CaptureActivityLifecycleService service;

    @After
    public void tearDown() {
        service.uninstall(RumTestSupport.captureConfig("view"));
        collector.stop();
    }

    @Test
    public void markedCodeStartAndFirstActivityStartReportColdLaunch() throws Exception {
        collector = RumTestSupport.startCollector(null);
        service = CaptureActivityLifecycleService.newInstance(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        service.install(RumTestSupport.captureConfig("view"));

        // what TrackInstrument.startApp does in the foreground main process
        AppStartCounter.InstanceHolder.getInstance().markCodeStartTime();
        // The activity is only created and started, never resumed, so the first activity start is
        // enough to close the launch.
        Robolectric.buildActivity(Activity.class).create().start();

        // Matched on application.state rather than name, then the name is checked to be
        // "app.start".
        JSONObject launch = RumTestSupport.awaitRecord(collector, "application.state", "cold_launch", 10000);
        assertNotNull(launch);
        assertEquals("app.start", launch.getString("name"));
        // Only a non-negative duration is required; under Robolectric the gap can be zero.
        assertTrue(launch.getLong("application.duration") >= 0);
    }
}
