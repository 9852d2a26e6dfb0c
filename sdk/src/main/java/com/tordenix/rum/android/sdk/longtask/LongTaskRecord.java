/*
 * Records the threads seen at one moment as ThreadBean snapshots, with a timestamp and an optional
 * stack string set later.
 */
package com.tordenix.rum.android.sdk.longtask;

import com.tordenix.rum.android.sdk.thread.ThreadUtils;
import com.tordenix.rum.core.model.thread.ThreadBean;

public class LongTaskRecord {
    public final ThreadBean[] threadBeans;
    public final Long timestamp;
    public String stack;

    public LongTaskRecord(Thread[] threads,long timestamp) {
        // Produces one ThreadBean per thread, in the same order as the input array; an empty array
        // gives an empty result.
        this.threadBeans = toThreadBeans(threads);
        this.timestamp = timestamp;
    }

    public LongTaskRecord(Thread thread, long timestamp){
        // The single-thread form hands the conversion to ThreadUtils.getThreadBeans.
        this.threadBeans = ThreadUtils.getThreadBeans(thread);
        this.timestamp = timestamp;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public long getTimestamp() {
        // Unboxes the Long field; both constructors assign it from a primitive, so it is never
        // null here.
        return timestamp;
    }

    public ThreadBean[] getThreadBeans() {
        return threadBeans;
    }

    public final ThreadBean[] toThreadBeans(Thread[] threads) {
        ThreadBean[] result = new ThreadBean[threads.length];
        for (int i = 0; i < threads.length; i++) {
            Thread thread = threads[i];
            result[i] = new ThreadBean(thread);
        }
        return result;
    }
}
