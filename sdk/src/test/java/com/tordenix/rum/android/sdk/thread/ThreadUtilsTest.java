package com.tordenix.rum.android.sdk.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.tordenix.rum.core.model.thread.ThreadBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void snapshotPutsMainThreadFirstAndLeavesOutTheCurrentThread() throws Exception {
        Thread crashed = new Thread(() -> { }, "crashed-worker");
        ThreadBean[] beans = ThreadUtils.getThreadBeans(crashed);
        assertEquals(Looper.getMainLooper().getThread().getName(), beans[0].getThreadName());

        ThreadBean[] withoutMain = ThreadUtils.getThreadBeans(Looper.getMainLooper().getThread());
        for (ThreadBean bean : withoutMain) {
            assertFalse(bean.getThreadId() == Looper.getMainLooper().getThread().getId());
        }

        JSONObject first = new JSONArray(ThreadUtils.toJsonString(beans)).getJSONObject(0);
        assertEquals(beans[0].getThreadName(), first.getString("call_stack.thread.name"));
        assertTrue(first.getString("call_stack.info").startsWith("at "));
    }

    @Test
    public void stackJsonStopsBeforeOneMegabyte() throws Exception {
        StackTraceElement[] deep = new StackTraceElement[8000];
        for (int i = 0; i < deep.length; i++) {
            deep[i] = new StackTraceElement("com.example.VeryLongClassNameForStackDepth" + i, "method", "File.java", i);
        }
        ThreadBean[] beans = {
                new ThreadBean("a", 1L, deep), new ThreadBean("b", 2L, deep), new ThreadBean("c", 3L, deep)
        };
        String json = ThreadUtils.toJsonString(beans);
        assertTrue(json.length() < 1024000);
        assertEquals(1, new JSONArray(json).length());
    }
}
