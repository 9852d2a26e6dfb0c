/*
 * Captures a crashing thread and its throwable. At construction it turns them into a one-element
 * array holding a map of thread id, thread name and printed stack trace.
 */
package com.tordenix.rum.android.sdk.javacrash;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class CrashSnapshot {

    public Thread thread;

    public Throwable throwable;

    /**
     * Not filled by the constructor; stays null until setStackInfo is called.
     */
    public String stackInfo;

    /**
     * Built once in the constructor; setThread and setThrowable do not rebuild it.
     */
    public Object[] attributes;

    public CrashSnapshot(Thread thread, Throwable throwable) {
        this.thread = thread;
        this.throwable = throwable;
        attributes = buildAttributes(thread, throwable);
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public String getStackInfo() {
        return stackInfo;
    }

    public void setStackInfo(String stackInfo) {
        this.stackInfo = stackInfo;
    }

    public Object[] getAttributes() {
        return attributes;
    }

    public final Object[] buildAttributes(Thread thread, Throwable throwable) {
        try {
            HashMap<String, Object> attributes = new HashMap<>();
            attributes.put("call_stack.thread.id", thread.getId());
            attributes.put("call_stack.thread.name", thread.getName());
            attributes.put("call_stack.info", formatStackTrace(thread, throwable));
            return new Object[]{attributes};
        } catch (Throwable e) {
            Log.e("Crash", e.getMessage(), e);
            return new Object[0];
        }
    }

    public final String formatStackTrace(Thread thread, Throwable throwable) {
        final StringWriter out = new StringWriter();
        // printStackTrace writes the full trace, including its cause chain, into the in-memory
        // writer.
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
