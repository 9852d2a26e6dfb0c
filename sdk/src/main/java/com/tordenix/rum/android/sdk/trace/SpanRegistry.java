/*
 * Keeps the most recent spans in a bounded FIFO shared across the process; once 200 are held, each
 * new span evicts the oldest.
 */
package com.tordenix.rum.android.sdk.trace;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 本地保留最近导出的 span
 */
public class SpanRegistry {

    public static final int MAX_SPANS = 200;

    /**
     * A static deque guarded by the class lock that synchronized register takes; null spans never
     * enter it.
     */
    private static final Deque<TraceSpan> spans = new ArrayDeque<>();

    public static synchronized void register(TraceSpan span) {
        if (span == null) {
            return;
        }
        if (spans.size() >= MAX_SPANS) {
            spans.removeFirst();
        }
        spans.addLast(span);
    }
}
