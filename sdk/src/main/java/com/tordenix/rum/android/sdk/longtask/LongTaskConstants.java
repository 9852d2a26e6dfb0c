/*
 * Keeps a channel name, a dotted package string and an enabled flag of false as compile-time
 * constants.
 */
package com.tordenix.rum.android.sdk.longtask;

public final class LongTaskConstants {
    public final static String channel = "distribute";
    public final static String packageName = "com.tordenix.rum.capture.longtask";
    public final static boolean enabled = false;
}
