/*
 * Installs the action capture service against the stub collector and sends touch events to views
 * inside a Robolectric activity. The tests check that a tapped button is recorded as a click named
 * after the view's class and text, that a down, move and up sequence through a touch listener
 * gives exactly one click, and that the service stops tracking an activity's identity hash once
 * the activity is destroyed. Each test uninstalls the service itself, and tearDown stops the
 * collector.
 */
package com.tordenix.rum.capture.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CaptureActionServiceTest {
    private Collector collector;

    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
        }
    }

    @Test
    public void aTappedButtonReachesTheCollectorAsAClickNamingTheView() throws Exception {
        collector = RumTestSupport.startCollector(null);
        CaptureActionService service = CaptureActionService.create(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        service.install(RumTestSupport.captureConfig("action"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setText("Pay");
        // the instrumented onClick calls TrackInstrument.trackViewOnClick(view), which calls this
        button.setOnClickListener(CaptureActionService::dispatchViewClick);
        activity.setContentView(button);

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap; View posts its click on the
        // up event, so the main looper is idled to run it.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject record = RumTestSupport.awaitRecord(collector, "action.type", "click", 10000);
        // The expected name joins the view's simple class name and its text with a slash.
        assertEquals("Button/Pay", record.getString("action.name"));
        assertEquals("action", record.getString("event_type"));
        service.uninstall(RumTestSupport.captureConfig("action"));
    }

    @Test
    public void aTouchOnAViewWithATouchListenerIsOneClickNotOnePerEvent() throws Exception {
        collector = RumTestSupport.startCollector(null);
        CaptureActionService service = CaptureActionService.create(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        service.install(RumTestSupport.captureConfig("action"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View pad = new View(activity);
        // the instrumented onTouch calls TrackInstrument.trackViewOnTouch(view, event), which calls this
        pad.setOnTouchListener((view, event) -> {
            CaptureActionService.dispatchTouch(view, event);
            return true;
        });
        activity.setContentView(pad);

        long now = SystemClock.uptimeMillis();
        // Down, a small move and up: three events go through dispatchTouch, and together they
        // should count as one click.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 3, 3, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 3, 3, 0));
        // A custom action gives a record that can be waited for, since the absence of extra clicks
        // cannot be awaited directly.
        CaptureActionService.dispatchAction("done", "custom");

        // records arrive in the order they were made: the clicks, if any, came before "done"
        assertNotNull(RumTestSupport.awaitRecord(collector, "action.name", "done", 10000));
        int clicks = 0;
        for (String record : collector.records()) {
            if ("click".equals(new JSONObject(record).optString("action.type"))) {
                clicks++;
            }
        }
        // Exactly one click: not zero, and not one for each of the three events.
        assertEquals(1, clicks);
        service.uninstall(RumTestSupport.captureConfig("action"));
    }

    @Test
    public void anActivityCreatedAndResumedInOnePassIsNoLongerTrackedOnceDestroyed() throws Exception {
        collector = RumTestSupport.startCollector(null);
        CaptureActionService service = CaptureActionService.create(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        service.install(RumTestSupport.captureConfig("action"));

        // created and resumed before the main looper runs the tracking posted at creation
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Runs the tracking posted at creation, which happens only after the activity has already
        // been resumed.
        shadowOf(Looper.getMainLooper()).idle();
        // trackedActivityHashes is keyed by identity hash and is read directly because the test
        // shares the service's package.
        int hash = System.identityHashCode(controller.get());
        // Takes the activity through the rest of its lifecycle; its hash must be gone from the set
        // afterwards.
        controller.pause().stop().destroy();

        assertFalse(service.trackedActivityHashes.contains(hash));
        service.uninstall(RumTestSupport.captureConfig("action"));
    }
}
