/*
 * Mutable holder for one TimeSample and one TimeRecord, either of which may be absent.
 */
package com.tordenix.rum.android.sdk.w0;

import org.jetbrains.annotations.Nullable;

public class TimeSpanHolder {

    @Nullable
    public TimeSample span;

    @Nullable
    public TimeRecord record;


    /**
     * Null arguments are ignored, so a setter never clears a value already held; only direct
     * assignment to the public field can.
     */
    public void setRecord(@Nullable TimeRecord record) {
        if (record != null) {
            this.record = record;
        }
    }

    public void setSpan(@Nullable TimeSample span) {
        if (span != null) {
            this.span = span;
        }
    }

    @Nullable
    public TimeSample getSpan() {
        return span;
    }

    @Nullable
    public TimeRecord getRecord() {
        return record;
    }
}
