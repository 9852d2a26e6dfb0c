/*
 * Pairs an optional TimedSpan with an optional TimedInterval. The setters ignore null, so once a
 * value is set it can't be cleared through them, only by writing the public field directly.
 */
package com.tordenix.rum.android.sdk.timing;

import org.jetbrains.annotations.Nullable;

public class SpanHolder {
    public @Nullable TimedSpan span;
    public @Nullable TimedInterval interval;

    public void setInterval(@Nullable TimedInterval interval) {
        if (interval == null) {
            return;
        }
        this.interval = interval;
    }

    public void setSpan(@Nullable TimedSpan span) {
        if (span == null) {
            return;
        }
        this.span = span;
    }

    public @Nullable TimedSpan getSpan() {
        return span;
    }

    public @Nullable TimedInterval getInterval() {
        return interval;
    }
}
