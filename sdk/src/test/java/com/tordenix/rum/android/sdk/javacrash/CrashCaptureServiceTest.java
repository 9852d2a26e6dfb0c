/*
 * Tests the Java crash capture: installing the service must still pass uncaught exceptions to the
 * default handler set before it, and a crash saved in one run is uploaded as a JavaCrash record
 * when a new service instance installs. Each test first sets a default handler that collects
 * throwables into a list.
 */
package com.tordenix.rum.android.sdk.javacrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashCaptureServiceTest {
    /**
     * Captured at construction and restored in tearDown, so the handler a test sets does not carry
     * into other tests.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    private Collector collector;

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        if (collector != null) {
            collector.stop();
        }
    }

    @Test
    public void uncaughtExceptionIsSavedChainedAndReportedOnTheNextStart() throws Exception {
        collector = RumTestSupport.startCollector(null);
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previous.add(throwable));
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        CaptureConfig config = RumTestSupport.captureConfig("crash");
        CrashCaptureService service = new CrashCaptureService(state, OtelTracer.getInstance());
        service.install(config);

        Thread worker = new Thread(() -> {
            // The worker has no handler of its own, so the exception goes through its thread group
            // to the default handler.
            throw new IllegalStateException("boom in worker");
        }, "crash-worker");
        worker.start();
        worker.join();
        assertEquals("boom in worker", previous.get(0).getMessage());
        service.uninstall(config);

        // A fresh instance on the same config acts as the next start; its install uploads the
        // crash saved by the first instance.
        CrashCaptureService nextStart = new CrashCaptureService(state, OtelTracer.getInstance());
        nextStart.install(config);
        JSONObject record = RumTestSupport.awaitRecord(collector, "name", "JavaCrash", 10000);
        nextStart.uninstall(config);
        assertEquals("java.lang.IllegalStateException", record.getString("exception.name"));
        assertEquals("crash-worker", record.getString("thread.name"));
        assertTrue(record.getString("exception.stack").contains("boom in worker"));
    }

    @Test
    public void aMainThreadCrashWithNoHandlerOfItsOwnReachesTheOriginalGlobalHandler() throws Exception {
        collector = RumTestSupport.startCollector(null);
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previous.add(throwable));
        Thread main = Looper.getMainLooper().getThread();
        // With the thread's handler null, getUncaughtExceptionHandler returns the thread group.
        main.setUncaughtExceptionHandler(null); // its thread group answers for it
        CaptureConfig config = RumTestSupport.captureConfig("crash");
        CrashCaptureService service = new CrashCaptureService(SdkConfig.AppConfigHolder.getInstance(), OtelTracer.getInstance());
        service.install(config);

        // Calls whatever handler the main thread reports after install and expects the throwable
        // at the collecting default handler.
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom on main"));
        service.uninstall(config);
        // Cleared again so the main thread is left without a handler of its own for later tests.
        main.setUncaughtExceptionHandler(null);
        assertEquals("boom on main", previous.get(0).getMessage());
    }
}
