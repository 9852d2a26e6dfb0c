/*
 * Tests the main-thread long-task watchdog: a block of the main looper past the threshold must be
 * uploaded with the main thread's stack first, and reinstalling before the old watchdog thread has
 * ended must start a new watchdog.
 */
package com.tordenix.rum.android.sdk.longtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.capture.longtask.LongtaskWatchDog;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongTaskServiceTest {
    private Collector collector;

    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
        }
    }

    @Test
    public void aMainThreadBlockPastTheThresholdIsReportedWithTheMainThreadStack() throws Exception {
        collector = RumTestSupport.startCollector(null);
        LongTaskService service = new LongTaskService(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        // One-element array so the posted lambda can hand its result out.
        JSONObject[] record = new JSONObject[1];
        // queued ahead of the watchdog's first reset: the main thread blocks until the long task has been reported
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // This wait is the long task: the main thread stays blocked until the record
                // appears, up to DEFAULT_TIMEOUT plus 5 seconds, so its stack shows this test
                // class.
                record[0] = RumTestSupport.awaitRecord(collector, "event_type", "longTask", LongtaskWatchDog.DEFAULT_TIMEOUT + 5000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        service.install(RumTestSupport.captureConfig("lagstuck"));
        // Robolectric's paused main looper runs the posted task only here, after install, so the
        // watchdog is running when the block starts.
        shadowOf(Looper.getMainLooper()).idle();
        service.uninstall(RumTestSupport.captureConfig("lagstuck"));

        assertNotNull(record[0]);
        // Element 0 of the longtask.stack array is expected to be the main thread.
        JSONObject mainThread = new JSONArray(record[0].getString("longtask.stack")).getJSONObject(0);
        assertEquals(Looper.getMainLooper().getThread().getName(), mainThread.getString("call_stack.thread.name"));
        assertTrue(mainThread.getString("call_stack.info").contains("LongTaskServiceTest"));
    }

    @Test
    public void aReinstallBeforeTheOldWatchdogHasExitedStartsANewOne() throws Exception {
        LongTaskService service = new LongTaskService(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        CaptureConfig config = RumTestSupport.captureConfig("lagstuck");
        service.install(config);
        LongtaskWatchDog old = service.watchDog;
        CountDownLatch reinstalled = new CountDownLatch(1);
        // the old watchdog is still on its way out when the capture is installed again
        old.setExceptionHandler(e -> {
            try {
                reinstalled.await();
            } catch (InterruptedException ignored) {
            }
        });
        service.uninstall(config);
        service.install(config);
        reinstalled.countDown();

        LongtaskWatchDog current = service.watchDog;
        // The reinstall made a new watchdog instead of keeping or waiting for the old one.
        assertNotSame(old, current);
        assertTrue(current.isAlive());
        service.uninstall(config);
    }
}
