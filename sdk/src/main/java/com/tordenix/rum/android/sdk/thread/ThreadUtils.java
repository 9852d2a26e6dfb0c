/*
 * Snapshots the process's live threads into ThreadBean objects and serializes them to JSON-ready
 * maps or a JSON array string. getThreadBeans gathers threads from Thread.getAllStackTraces, puts
 * the main thread first and drops the given thread. toMapArray turns beans into maps under a size
 * cap, and toJsonString wraps that result as a JSON array. getThreadBeans and toMapArray log any
 * Throwable and return an empty array.
 */
package com.tordenix.rum.android.sdk.thread;

import android.os.Looper;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.core.model.thread.ThreadBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadUtils {

    public static ThreadBean[] getThreadBeans(Thread curThread) {
        try {
            // Snapshot of all live threads, main thread first, the rest ordered by name descending
            final Thread mainThread = Looper.getMainLooper().getThread();
            // The TreeMap treats a compare result of 0 as the same key, so equal names fall back
            // to thread id to keep distinct threads apart; two threads both named pool-1 are
            // ordered by id instead of one replacing the other.
            Map<Thread, StackTraceElement[]> threadStacks = new TreeMap<>(new Comparator<Thread>() {
                public int compare(Thread t1, Thread t2) {
                    if (t1 == t2) {
                        return 0;
                    }
                    if (t1 == mainThread) {
                        return -1;
                    }
                    if (t2 == mainThread) {
                        return 1;
                    }
                    int byName = t2.getName().compareTo(t1.getName());
                    return byName != 0 ? byName : Long.compare(t1.getId(), t2.getId());
                }
            });
            threadStacks.putAll(Thread.getAllStackTraces());
            // If the main thread is absent from the map it is added here, so it is present before
            // the given thread is removed.
            if (!threadStacks.containsKey(mainThread)) {
                threadStacks.put(mainThread, mainThread.getStackTrace());
            }
            threadStacks.remove(curThread);
            ThreadBean[] traces = new ThreadBean[threadStacks.size()];
            int i = 0;
            // Only the thread keys are used: each ThreadBean is built from its Thread, and the
            // stack arrays collected above are not passed on.
            for (Thread t : threadStacks.keySet()) {
                ThreadBean bean = new ThreadBean(t);
                traces[i] = bean;
                i++;
            }
            return traces;
        } catch (Throwable e) {
            RumLogger.error("ThreadUtils", e.getMessage(), e);
        }
        return new ThreadBean[0];
    }

    public static Object[] toMapArray(ThreadBean[] threadBeans) {
        if (threadBeans == null) {
            return new Object[0];
        }

        try {
            ArrayList<HashMap<String,Object>> arrayList = new ArrayList<>();
            int contentLen = 0;
            for (int i = 0;i < threadBeans.length; i++) {
                ThreadBean threadBean = threadBeans[i];
                // Null slots are skipped and add nothing to the size total.
                if (threadBean == null) {
                    continue;
                }
                HashMap<String, Object>map = new HashMap<>();
                map.put("call_stack.thread.id", threadBean.getThreadId());
                map.put("call_stack.thread.name", threadBean.getThreadName());
                map.put("call_stack.info", threadBean.getStackTraceString());

                int jsonLen = new JSONObject(map).toString().length();
                // The running total of JSON character lengths must stay below 1,024,000. With
                // 1,020,000 already counted, an entry of 5,000 gives 1,025,000, so the loop stops
                // and all later entries are dropped, even smaller ones.
                if (contentLen + jsonLen < 1024000) {
                    arrayList.add(map);
                    contentLen += jsonLen;
                } else {
                    RumLogger.error("ThreadUtils", "Content exceeds 1MB limit, skipping further entries.");
                    break;
                }
            }

            return arrayList.toArray();
        } catch (Throwable e) {
            RumLogger.error("ThreadUtils", e.getMessage(), e);
        }
        return new Object[0];
    }

    /**
     * A null bean yields an empty string rather than an exception.
     */
    public static String getThreadName(ThreadBean threadBean) {
        if (threadBean == null) {
            return "";
        }
        return threadBean.getThreadName();
    }

    /**
     * Inherits toMapArray's null handling and size cap, so null input or a failure there yields an
     * empty JSON array string.
     */
    public static String toJsonString(ThreadBean[] threadBeans) {
        Object[] objects = toMapArray(threadBeans);
        JSONArray jsonArray = new JSONArray();

        for (Object obj : objects) {
            if (obj instanceof Map) {
                jsonArray.put(new JSONObject((Map<?, ?>) obj));
            }
        }

        return jsonArray.toString();
    }

}
