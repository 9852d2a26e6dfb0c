/*
 * Checks that a fragment reaching resume and then pause in a real FragmentActivity is uploaded as
 * a view record of type fragment named after the fragment class, with fragment and view capture
 * installed together.
 */
package com.tordenix.rum.android.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.view.CaptureViewService;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CaptureFragmentServiceTest {
    private Collector collector;
    private CaptureFragmentService fragments;
    private CaptureViewService views;

    /**
     * Public and static with an implicit no-argument constructor, as the fragment framework needs
     * to recreate it; its simple name is the expected view.name.
     */
    public static class CartFragment extends Fragment {
    }

    @After
    public void tearDown() {
        fragments.uninstall(RumTestSupport.captureConfig("view"));
        views.uninstall(RumTestSupport.captureConfig("view"));
        collector.stop();
    }

    @Test
    public void resumedFragmentIsReportedAsFragmentView() throws Exception {
        collector = RumTestSupport.startCollector(null);
        // Both services share the process-wide config holder.
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        fragments = CaptureFragmentService.create(state, OtelTracer.getInstance());
        fragments.install(RumTestSupport.captureConfig(fragments.captureType()));
        views = new CaptureViewService(state, OtelTracer.getInstance());
        views.install(RumTestSupport.captureConfig(views.captureType()));

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // setup() leaves the activity resumed, so commitNow brings the fragment straight to
        // resumed as well.
        controller.get().getSupportFragmentManager().beginTransaction().add(new CartFragment(), "cart").commitNow();
        // Pausing the activity pauses the fragment, which ends its view and lets the record be
        // uploaded.
        controller.pause();

        JSONObject view = RumTestSupport.awaitRecord(collector, "view.view_type", "fragment", 10000);
        assertNotNull(view);
        assertEquals("CartFragment", view.getString("view.name"));
    }
}
