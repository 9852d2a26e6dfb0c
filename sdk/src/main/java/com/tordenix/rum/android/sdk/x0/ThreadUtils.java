/*
 * Snapshots live threads into ThreadBeans with the main thread first, then converts them to
 * size-capped maps or to a JSON array string. getThreadBeans produces the beans, toMapArray turns
 * them into maps, and toJson builds its output from toMapArray. getThreadBeans and toMapArray
 * return an empty array on any failure instead of throwing.
 */
package com.tordenix.rum.android.sdk.x0;

import android.os.Looper;

import com.tordenix.rum.android.sdk.c1.Logger;
import com.tordenix.rum.core.model.thread.ThreadBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for thread-related operations.
 */
public class ThreadUtils {

    /**
     * Retrieves an array of ThreadBean objects for all threads except the provided exclusive thread.
     *
     * @param exclusive The thread to be excluded from the result
     * @return An array of ThreadBean objects
     */
    public static ThreadBean[] getThreadBeans(Thread exclusive) {
        try {
            final Thread mainThread = Looper.getMainLooper().getThread();

            // 创建一个自定义比较器，用于对线程进行排序
            Comparator<Thread> comparator = new Comparator<Thread>() {
                @Override
                public int compare(Thread thread1, Thread thread2) {
                    return compareThreads(thread1, thread2);
                }

                // Puts the main thread first, then orders other threads by name descending
                // (thread2 compared with thread1), breaking name ties by ascending id; e.g.
                // threads named a and b come out as b, then a.
                private int compareThreads(Thread thread1, Thread thread2) {
                    if (thread1 == thread2) {
                        return 0;
                    } else if (thread1 == mainThread) {
                        return -1; // 将主线程放在前面
                    } else if (thread2 == mainThread) {
                        return 1; // 将主线程放在前面
                    } else {
                        int byName = thread2.getName().compareTo(thread1.getName());
                        return byName != 0 ? byName : Long.compare(thread1.getId(), thread2.getId());
                    }
                }
            };

            // The TreeMap keeps keys in comparator order and treats a comparison of 0 as the same
            // key, so threads that compare equal share one entry.
            Map<Thread, StackTraceElement[]> threadMap = new TreeMap<>(comparator);
            threadMap.putAll(Thread.getAllStackTraces());

            // getAllStackTraces may leave out the main thread, so it is added here; it still drops
            // out if it is the excluded thread.
            if (!threadMap.containsKey(mainThread)) {
                threadMap.put(mainThread, mainThread.getStackTrace());
            }

            threadMap.remove(exclusive);
            // The array is sized after the removal, so it has no empty slots, and it is filled in
            // key order.
            ThreadBean[] threadBeans = new ThreadBean[threadMap.size()];

            int nextEntryIndex = 0;
            for (Thread thread : threadMap.keySet()) {
                threadBeans[nextEntryIndex] = new ThreadBean(thread);
                nextEntryIndex++;
            }
            return threadBeans;
        } catch (Throwable e) {
            Logger.error("ThreadUtils", e.getMessage(), e);
            return new ThreadBean[0];
        }
    }
    public static Object[] toMapArray(ThreadBean[] beans) {
        if (beans == null) {
            return new Object[0];
        }
        try {
            ArrayList<Map<String, Object>> maps = new ArrayList<>();
            int currentLength = 0;

            for (ThreadBean bean : beans) {
                // Null beans are skipped and add nothing to the running length.
                if (bean != null) {
                    Map<String, Object> beanMap = new HashMap<>();
                    beanMap.put("call_stack.thread.id", bean.getThreadId());
                    beanMap.put("call_stack.thread.name", bean.getThreadName());
                    beanMap.put("call_stack.info", bean.getStackTraceString());

                    JSONObject json = new JSONObject(beanMap);
                    String jsonString = json.toString();

                    currentLength += jsonString.length();

                    // The total counts the characters of each entry's JSON; the entry that brings
                    // it to 1024000 or more is itself dropped and the loop stops, e.g. a total of
                    // 1000000 plus a 30000-character entry ends the list before that entry.
                    if (currentLength >= 1024000) {
                        Logger.error("ThreadUtils", "Content exceeds 1MB limit, skipping further entries.");
                        break;
                    }

                    maps.add(beanMap);
                }
            }
            return maps.toArray();
        } catch (Throwable e) {
            Logger.error("ThreadUtils", e.getMessage(), e);
            return new Object[0];
        }
    }


    /**
     * Returns an empty string for a null bean instead of throwing.
     */
    public static String getThreadName(ThreadBean bean){
        if(bean == null){
            return "";
        }
        return bean.getThreadName();
    }


    public static String toJson(ThreadBean[] beans) {
        Object[] objects = toMapArray(beans);
        JSONArray jsonArray = new JSONArray();
        // Only Map elements are converted; toMapArray returns only maps or an empty array, so the
        // JSON holds one object per kept bean.
        for (Object obj : objects) {
            if (obj instanceof Map) {
                jsonArray.put(new JSONObject((Map<String, ?>) obj));
            }
        }
        return jsonArray.toString();
    }
}
