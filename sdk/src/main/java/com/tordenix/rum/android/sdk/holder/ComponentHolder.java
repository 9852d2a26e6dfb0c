/*
 * Keeps one process-wide SpanHolder in a public static field that any caller can read or replace.
 */
package com.tordenix.rum.android.sdk.holder;

import com.tordenix.rum.android.sdk.timing.SpanHolder;

public class ComponentHolder {
    public static SpanHolder component;

    public static SpanHolder getComponent() {
        return component;
    }

    public static void setComponent(SpanHolder component) {
        ComponentHolder.component = component;
    }
}
