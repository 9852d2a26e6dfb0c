/*
 * Snapshots live threads into ThreadBean objects and flattens them into maps for JSON reporting.
 * extractAllThreadsToBeans gathers all threads, sorts the main thread first, drops the thread
 * passed in and builds one bean per remaining thread. getAllStackTraces turns each bean into a
 * three-key map, and getAllStackTraceString serializes that array with fastjson. Both collectors
 * catch any Throwable, log it and return an empty array.
 */
package com.tordenix.rum.core.model.thread;

import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ThreadUtils {


    public static ThreadBean[] extractAllThreadsToBeans(final Thread errorThread) {
        try {
            final Thread mainThread = Looper.getMainLooper().getThread();

            // Order is the main thread first, then names in descending order, then ids ascending
            // for equal names, so threads "a" and "b" come out as b, a. The TreeMap also uses this
            // comparator for containsKey and remove, so two distinct threads count as the same key
            // only with equal name and id.
            final Map<Thread, StackTraceElement[]> threadMap = new TreeMap<Thread, StackTraceElement[]>(new Comparator<Thread>() {
                @Override
                public int compare(Thread lhs, Thread rhs) {
                    if (lhs == rhs) {
                        return 0;
                    }
                    if (lhs == mainThread) {
                        return -1;
                    }
                    if (rhs == mainThread) {

                        return 1;
                    }

                    int byName = rhs.getName().compareTo(lhs.getName());
                    return byName != 0 ? byName : Long.compare(lhs.getId(), rhs.getId());
                }
            });
            threadMap.putAll(Thread.getAllStackTraces());

            // If the main stack isn't present in the default map then add it manually.
            if (!threadMap.containsKey(mainThread)) {
                threadMap.put(mainThread, mainThread.getStackTrace());
            }
            // Remove the given thread.
            threadMap.remove(errorThread);
            int idx = 0;
            // Convert the threadMap to an array and return
            ThreadBean[] threadBeans = new ThreadBean[threadMap.size()];
            // Beans are built from the map keys, so each ThreadBean re-reads its thread's stack at
            // this point; the traces stored as map values are not used.
            for (Thread key : threadMap.keySet()) {
                threadBeans[idx] = new ThreadBean(key);
                idx++;
            }
            return threadBeans;
        } catch (Throwable throwable) {
            Log.e("ThreadUtils", throwable.getMessage(), throwable);
            return new ThreadBean[]{};
        }
    }


    public static Object[] getAllStackTraces(ThreadBean[] allThreads) {
        try {
            Object[] stacks = new Object[allThreads.length];
            for (int i = 0; i < allThreads.length; i++) {
                HashMap<String, Object> map = new HashMap<>();
                ThreadBean threadBean = allThreads[i];
                // A null bean leaves a null slot instead of shifting the rest, so stacks[i] always
                // matches allThreads[i].
                if (threadBean == null) {
                    continue;
                }
                map.put("call_stack.thread.id", threadBean.getThreadId());
                map.put("call_stack.thread.name", threadBean.getThreadName());
                map.put("call_stack.info", threadBean.getStackTraceString());
                stacks[i] = map;
            }
            return stacks;
        } catch (Throwable throwable) {
            Log.e("Longtask", throwable.getMessage(), throwable);
            return new Object[]{};
        }
    }

    public static String getAllStackTraceString(ThreadBean[] allThreads) {
        return JSON.toJSONString(ThreadUtils.getAllStackTraces(allThreads));
    }

}
