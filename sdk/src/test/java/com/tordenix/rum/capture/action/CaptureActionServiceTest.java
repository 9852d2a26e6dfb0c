package com.tordenix.rum.capture.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject record = RumTestSupport.awaitRecord(collector, "action.type", "click", 10000);
        assertEquals("Button/Pay", record.getString("action.name"));
        assertEquals("action", record.getString("event_type"));
        service.uninstall(RumTestSupport.captureConfig("action"));
    }
}
