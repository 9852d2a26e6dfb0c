/*
 * Installs the view capture service against a stub collector, then starts and stops one view
 * through the ViewManager singleton. The test checks that the collector's record carries the view
 * name, the load time given at start, and a time-spent value.
 */
package com.tordenix.rum.android.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewManagerTest {
    private Collector collector;
    private CaptureViewService service;

    @After
    public void tearDown() {
        // Uninstall gets the same "view" capture config that install was given.
        service.uninstall(RumTestSupport.captureConfig("view"));
        collector.stop();
    }

    @Test
    public void startAndStopReportTheViewWithItsLoadTime() throws Exception {
        collector = RumTestSupport.startCollector(null);
        service = new CaptureViewService(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        service.install(RumTestSupport.captureConfig("view"));

        // what AlibabaCloudRum.startView / stopView call
        ViewManager.SingletonHolder.INSTANCE.dispatchViewEvent("checkout-1", 120, true, "Checkout", "custom", null);
        // The second call passes false and a load time of 0 for the same view id; the record
        // checked below still reports 120, so the load time comes from the start call.
        ViewManager.SingletonHolder.INSTANCE.dispatchViewEvent("checkout-1", 0, false, null, "custom", null);

        // Polls up to 10000 ms for a record whose name is "Checkout"; the null check catches the
        // timeout case.
        JSONObject view = RumTestSupport.awaitRecord(collector, "name", "Checkout", 10000);
        assertNotNull(view);
        assertEquals("Checkout", view.getString("view.name"));
        assertEquals(120, view.getLong("view.load_event"));
        assertTrue(view.has("view.time_spent"));
    }
}
