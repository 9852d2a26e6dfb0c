/*
 * Tests the native crash capture, which on install reads a minidump left in the files directory by
 * a crashed run. It reports the dump to the stub collector as a "NativeCrash" record and then
 * deletes the file. The second test shows that whether the dump is reported follows the sampling
 * flag the crashed run stored in shared preferences, not the current config's sample rate, and
 * that the flag is cleared afterwards. writeDump builds a minimal little-endian dump by hand.
 * tearDown clears the last session id from the shared singleton.
 */
package com.tordenix.rum.capture.nativecrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureNativeCrashServiceTest {
    private Collector collector;

    @After
    public void tearDown() {
        // The last session id lives on the process-wide singleton and would otherwise carry into
        // later tests.
        SdkConfig.AppConfigHolder.getInstance().setLastSessionId(null);
        if (collector != null) {
            collector.stop();
        }
    }

    @Test
    public void dumpFoundAtInstallIsReportedAndRemoved() throws Exception {
        collector = RumTestSupport.startCollector(null);
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        state.setLastSessionId("test-session-01"); // the crashed run's session, as start restores it
        File file = writeDump(state);

        CaptureConfig config = RumTestSupport.captureConfig("crash");
        CaptureNativeCrashService service = CaptureNativeCrashService.create(state, OtelTracer.getInstance());
        service.install(config);
        JSONObject record = RumTestSupport.awaitRecord(collector, "name", "NativeCrash", 10000);
        service.uninstall(config);
        // The service's executor is expected to finish within 5 seconds after uninstall, so the
        // file deletion has completed before it is checked.
        assertTrue(service.getExecutor().awaitTermination(5, TimeUnit.SECONDS));
        assertEquals("SIGSEGV", record.getString("exception.name"));
        assertEquals("4242", record.getString("exception.thread_id"));
        // The header's time stamp of 1700000000 seconds is reported in milliseconds, as
        // 1700000000000.
        assertEquals("1700000000000", record.getString("timestamp"));
        // The dump is deleted once it has been reported.
        assertFalse(file.exists());
    }

    @Test
    public void aDumpIsFilteredByTheSamplingOfTheRunThatCrashedNotByAFreshOne() throws Exception {
        collector = RumTestSupport.startCollector(null);
        SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
        state.setLastSessionId("test-session-01");
        writeDump(state);
        // the crashed run's module was sampled; the config of this run samples none
        SharedPreferences sp = state.getContext().getSharedPreferences("svc_rum", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the flag is in place before install reads it.
        sp.edit().putBoolean("last_native_crash_module_sampled", true).commit();
        CaptureConfig config = RumTestSupport.captureConfig("crash");
        // With a sample rate of 0 a fresh sampling decision would drop the dump, so a record
        // arriving proves the stored flag was used.
        config.setSampleRate(0);

        CaptureNativeCrashService service = CaptureNativeCrashService.create(state, OtelTracer.getInstance());
        service.install(config);
        JSONObject record = RumTestSupport.awaitRecord(collector, "name", "NativeCrash", 10000);
        service.uninstall(config);
        assertTrue(service.getExecutor().awaitTermination(5, TimeUnit.SECONDS));
        assertNotNull(record);
        // The default of true in the read means false can only come from the service writing the
        // flag back.
        assertFalse(sp.getBoolean("last_native_crash_module_sampled", true));
    }

    private static File writeDump(SdkConfig state) throws Exception {
        File dir = new File(state.getContext().getFilesDir(), "svc/crash");
        // mkdirs returns false if the directory already exists, so each test needs a fresh files
        // directory.
        assertTrue(dir.mkdirs());
        // a minidump: header (time stamp 1700000000), one directory entry, the exception stream (thread 4242, SIGSEGV)
        ByteBuffer dump = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN);
        dump.put("MDMP".getBytes("US-ASCII")).putInt(0xa793).putInt(1).putInt(32).putInt(0).putInt(1700000000).putLong(0);
        dump.putInt(6).putInt(32).putInt(44);
        dump.putInt(4242).putInt(0).putInt(11).putInt(0).putLong(0).putLong(0xdeadL);
        File file = new File(dir, "crash.dmp");
        Files.write(file.toPath(), dump.array());
        return file;
    }
}
