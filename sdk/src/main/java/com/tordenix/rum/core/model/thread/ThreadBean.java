/*
 * Carries one thread's name, id and stack frames, keeping the frames in Throwable's own
 * stack-trace slot, and renders them as text.
 */
package com.tordenix.rum.core.model.thread;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThreadBean extends Throwable {
    private final String threadName;
    private final Long threadId;

    public ThreadBean(Thread thread) {
        this.threadName = thread.getName();
        this.threadId = thread.getId();
        // Overwrites the trace that Throwable captured when this object was constructed with the
        // thread's own current frames.
        this.setStackTrace(thread.getStackTrace());
    }

    public ThreadBean(String threadName, Long threadId, StackTraceElement[] stackTraces) {
        this.threadName = threadName;
        this.threadId = threadId;
        this.setStackTrace(stackTraces);
    }

    public String getThreadName() {
        return threadName;
    }

    public Long getThreadId() {
        return threadId;
    }

    public String getStackTraceString() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        // Each frame becomes one line such as "at a.B.c(B.java:12)"; an empty trace yields an
        // empty string.
        for (StackTraceElement stackTraceElement : this.getStackTrace()) {
            printWriter.println("at "+stackTraceElement);
        }
        return stringWriter.toString();
    }
}
