/*
 * Checks ThreadUtils, which snapshots live threads into ThreadBean arrays and turns them into a
 * JSON array string. The tests cover the order of the snapshot (main thread first), leaving out
 * the thread passed in, keeping threads that share a name apart by id, and a size cap on the JSON
 * that drops whole entries.
 */
package com.tordenix.rum.android.sdk.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.tordenix.rum.core.model.thread.ThreadBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void snapshotPutsMainThreadFirstAndLeavesOutTheCurrentThread() throws Exception {
        // Never started, so it is not a live thread itself; it only names the thread to leave out
        // of the snapshot.
        Thread crashed = new Thread(() -> { }, "crashed-worker");
        ThreadBean[] beans = ThreadUtils.getThreadBeans(crashed);
        assertEquals(Looper.getMainLooper().getThread().getName(), beans[0].getThreadName());

        // Passing the main thread as the one to leave out removes it completely, not just from the
        // first slot.
        ThreadBean[] withoutMain = ThreadUtils.getThreadBeans(Looper.getMainLooper().getThread());
        for (ThreadBean bean : withoutMain) {
            assertFalse(bean.getThreadId() == Looper.getMainLooper().getThread().getId());
        }

        // Entry keys use the "call_stack." prefix, and each frame in the info text is written in
        // the usual "at ..." form.
        JSONObject first = new JSONArray(ThreadUtils.toJsonString(beans)).getJSONObject(0);
        assertEquals(beans[0].getThreadName(), first.getString("call_stack.thread.name"));
        assertTrue(first.getString("call_stack.info").startsWith("at "));
    }

    @Test
    public void sameNamedThreadsAreAllKeptAndOnlyTheGivenOneLeftOut() throws Exception {
        // The latch keeps both workers alive while the snapshots are taken; countDown in finally
        // releases them even when an assertion fails, and join makes sure both have ended before
        // the next test.
        CountDownLatch done = new CountDownLatch(1);
        Runnable work = () -> {
            try {
                done.await();
            } catch (InterruptedException ignored) {
            }
        };
        Thread first = new Thread(work, "pool-worker");
        Thread second = new Thread(work, "pool-worker");
        first.start();
        second.start();
        try {
            // With the current thread left out, both same-named workers appear in start order;
            // leaving out first drops it by id only, so second stays even though it has the same
            // name.
            assertEquals(Arrays.asList(first.getId(), second.getId()),
                    workerIds(ThreadUtils.getThreadBeans(Thread.currentThread())));
            assertEquals(Arrays.asList(second.getId()), workerIds(ThreadUtils.getThreadBeans(first)));
        } finally {
            done.countDown();
            first.join();
            second.join();
        }
    }

    @Test
    public void stackJsonStopsBeforeOneMegabyte() throws Exception {
        // 8000 frames with long class names make each thread's stack text very large; three of
        // them together would pass the limit.
        StackTraceElement[] deep = new StackTraceElement[8000];
        for (int i = 0; i < deep.length; i++) {
            deep[i] = new StackTraceElement("com.example.VeryLongClassNameForStackDepth" + i, "method", "File.java", i);
        }
        ThreadBean[] beans = {
                new ThreadBean("a", 1L, deep), new ThreadBean("b", 2L, deep), new ThreadBean("c", 3L, deep)
        };
        String json = ThreadUtils.toJsonString(beans);
        // Only the first entry fits under 1024000 characters, so the other two are left out
        // entirely and the result still parses as a complete array.
        assertTrue(json.length() < 1024000);
        assertEquals(1, new JSONArray(json).length());
    }

    /**
     * Filters by the workers' shared name so that other live threads in the runner do not change
     * the id lists.
     */
    private static List<Long> workerIds(ThreadBean[] beans) {
        List<Long> ids = new ArrayList<>();
        for (ThreadBean bean : beans) {
            if ("pool-worker".equals(bean.getThreadName())) {
                ids.add(bean.getThreadId());
            }
        }
        return ids;
    }
}
