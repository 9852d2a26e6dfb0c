/*
 * Checks that the activity lifecycle capture, installed with the default "view" entry, reports an
 * activity to the stub collector as a view record whose load time covers its onCreate.
 * SlowActivity sleeps 50 ms in onCreate, which gives the reported load time a known lower bound.
 * The test drives it through its lifecycle, then waits up to ten seconds for a record named after
 * the class. tearDown uninstalls the service and stops the collector after each test.
 */
package com.tordenix.rum.capture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityLifecycleServiceTest {
    private Collector collector;
    private CaptureActivityLifecycleService service;

    /**
     * Activity whose onCreate takes at least 50 ms; it is public and static so Robolectric can
     * instantiate it by class.
     */
    public static class SlowActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // This sleep is the floor that the load_event assertion below checks against; an
                // interrupt only shortens it.
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @After
    public void tearDown() {
        // Uses the service and collector the test assigned, so each test must set both before
        // anything can fail.
        service.uninstall(RumTestSupport.captureConfig("view"));
        collector.stop();
    }

    @Test
    public void resumedActivityIsReportedAsViewWithItsLoadTime() throws Exception {
        collector = RumTestSupport.startCollector(null);
        service = CaptureActivityLifecycleService.newInstance(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        service.install(RumTestSupport.captureConfig("view"));

        // setup() runs create, start, postCreate, resume and visible; the pause then follows the
        // resume before the record is awaited.
        Robolectric.buildActivity(SlowActivity.class).setup().pause();

        JSONObject view = RumTestSupport.awaitRecord(collector, "name", "SlowActivity", 10000);
        assertNotNull(view);
        assertEquals("SlowActivity", view.getString("view.name"));
        assertEquals("activity", view.getString("view.view_type"));
        // At least 50 ms because onCreate slept that long; no upper bound is checked.
        assertTrue(view.getLong("view.load_event") >= 50);
    }
}
