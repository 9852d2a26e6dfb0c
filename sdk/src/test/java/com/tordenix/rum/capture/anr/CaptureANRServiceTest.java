/*
 * Tests the ANR capture on Robolectric with a virtual clock. A detected ANR is saved in one run
 * and reported by the next: each test installs a service, stages a stall, uninstalls, then
 * reportedOnNextStart installs a fresh instance and waits for an "ANR" record at the stub
 * collector. A stall is staged in one of two ways. A SIGQUIT callback on a separate thread is an
 * ANR only when the clock has moved past the threshold. Otherwise, checkAnr runs while a shadowed
 * ActivityManager reports this process as not responding. Tests share the static error list and
 * the SDK singleton, so each sets what it depends on.
 */
package com.tordenix.rum.capture.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.Looper;
import android.os.Process;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureANRServiceTest {
    private Collector collector;

    /** The system's list of processes in error state, which marks this one not responding once told. */
    @Implements(ActivityManager.class)
    public static class ErrorStateActivityManager extends ShadowActivityManager {
        /**
         * Null until a test marks the process, so getProcessesInErrorState returns null by
         * default; volatile because the watchdog's own thread reads it while the test thread
         * writes it.
         */
        static volatile List<ActivityManager.ProcessErrorStateInfo> errors;

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            // Replaces the system call only in tests that list this shadow in their @Config.
            return errors;
        }

        static void markNotResponding() {
            ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
            info.pid = Process.myPid();
            info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
            // One entry, for this test's own pid with the NOT_RESPONDING condition; any earlier
            // list is replaced.
            errors = Collections.singletonList(info);
        }
    }

    @After
    public void tearDown() {
        // Null when a test failed before starting the collector, so there is nothing to stop.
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
        // the main thread has stalled past the threshold
        ShadowSystemClock.advanceBy(Duration.ofMillis(CaptureANRService.ANR_THRESHOLD_MS + 1000));
        // the native monitor calls back on its own thread when SIGQUIT arrives
        Thread monitor = new Thread(CaptureANRService::onSigQuitReceived, "anr-monitor");
        monitor.start();
        // join makes sure the callback has finished, and saved any ANR, before the service is
        // uninstalled.
        monitor.join();
        service.uninstall(config);

        // A fresh instance stands in for the next app start and reports what this run saved.
        JSONObject record = reportedOnNextStart(state, config, 10000);
        // Element 0 of the stack array is expected to be the main thread's entry.
        JSONObject main = new JSONArray(record.getString("exception.stack")).getJSONObject(0);
        assertEquals(Looper.getMainLooper().getThread().getName(), main.getString("call_stack.thread.name"));
        // Passes only when the main looper's thread is the one running this test, so its captured
        // stack holds this class's frames.
        assertTrue(main.getString("call_stack.info").contains(getClass().getName()));
    }

    @Test
    public void aSigQuitWhileTheMainThreadRespondsIsNoAnr() throws Exception {
        collector = RumTestSupport.startCollector(null);
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        CaptureConfig config = RumTestSupport.captureConfig("anr");
        CaptureANRService service = CaptureANRService.create(state, OtelTracer.getInstance());
        // Unlike the first test, the clock is not advanced, so the main thread still counts as
        // responsive when SIGQUIT arrives.
        service.install(config);
        // the system dumps this process's stacks for another app's ANR
        Thread monitor = new Thread(CaptureANRService::onSigQuitReceived, "anr-monitor");
        monitor.start();
        monitor.join();
        service.uninstall(config);

        // A shorter wait of 3000 ms, since the expected result is that no record arrives at all.
        JSONObject record = reportedOnNextStart(state, config, 3000);
        assertNull(record);
    }

    @Test
    @Config(shadows = ErrorStateActivityManager.class)
    public void aStallIsReportedWhenTheSystemMarksItNotRespondingOnlyAfterTheFirstCheck() throws Exception {
        collector = RumTestSupport.startCollector(null);
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        CaptureConfig config = RumTestSupport.captureConfig("anr");
        // Reset so the first check sees no process in error state, whatever an earlier test left
        // in the static field.
        ErrorStateActivityManager.errors = null;
        CaptureANRService service = CaptureANRService.create(state, OtelTracer.getInstance());
        service.install(config);
        // the main thread's heartbeat stops past the threshold; the system marks the process a check later
        ShadowSystemClock.advanceBy(Duration.ofMillis(CaptureANRService.ANR_THRESHOLD_MS + 1000));
        // First check: the heartbeat is stale but the system has not yet marked the process, so
        // this check alone must not settle the outcome.
        service.checkAnr();
        ErrorStateActivityManager.markNotResponding();
        // One check interval later the second check finds the NOT_RESPONDING entry and records the
        // ANR.
        ShadowSystemClock.advanceBy(Duration.ofMillis(CaptureANRService.ANR_CHECK_INTERVAL_MS));
        service.checkAnr();
        service.uninstall(config);

        JSONObject record = reportedOnNextStart(state, config, 10000);
        assertNotNull(record);
    }

    @Test
    @Config(shadows = ErrorStateActivityManager.class)
    public void anrCaptureTurnedOffAndOnAgainByTheConfigStillWatchesTheMainThread() throws Exception {
        collector = RumTestSupport.startCollector(null);
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        CaptureConfig config = RumTestSupport.captureConfig("anr");
        CaptureANRService service = CaptureANRService.create(state, OtelTracer.getInstance());
        service.install(config);
        // The uninstall and reinstall cycle is the case under test: the second install must
        // restart watching the main thread.
        service.uninstall(config);
        service.install(config);
        ErrorStateActivityManager.markNotResponding();
        ShadowSystemClock.advanceBy(Duration.ofMillis(CaptureANRService.ANR_THRESHOLD_MS + 1000));
        // the watchdog's next checks
        Thread.sleep(2 * CaptureANRService.ANR_CHECK_INTERVAL_MS);
        service.uninstall(config);

        JSONObject record = reportedOnNextStart(state, config, 10000);
        assertNotNull(record);
    }

    /** The ANR that the last run saved, as the next start reports it; null when none came in time. */
    private JSONObject reportedOnNextStart(SdkConfig state, CaptureConfig config, long timeoutMillis) throws Exception {
        // Installing a new instance is what reports the previous run's saved ANR; it is
        // uninstalled after the wait either way.
        CaptureANRService nextStart = CaptureANRService.create(state, OtelTracer.getInstance());
        nextStart.install(config);
        JSONObject record = RumTestSupport.awaitRecord(collector, "name", "ANR", timeoutMillis);
        nextStart.uninstall(config);
        return record;
    }
}
