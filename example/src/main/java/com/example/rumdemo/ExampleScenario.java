package com.example.rumdemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * What a user does in the example app: open the screen, tap Pay (a real touch), then the app sets the user name and sends
 * a custom event, and the user leaves the screen. Robolectric is the app's host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ExampleApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleScenario {

    @Test
    public void useTheApp() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();

        long now = SystemClock.uptimeMillis();
        activity.payButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.payButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.request.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        AlibabaCloudRum.setUserName("alice");
        AlibabaCloudRum.setCustomEvent("checkout", "19.99", "shop", null, null);

        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        AlibabaCloudRum.awaitPublicApiTasksForTest(5000);
        OtelTracer.flushAndAwait(5000);
    }
}
