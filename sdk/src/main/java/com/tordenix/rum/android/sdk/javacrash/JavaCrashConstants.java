/*
 * Holds a channel name, a dotted package string and a false enabled flag as compile-time
 * constants.
 */
package com.tordenix.rum.android.sdk.javacrash;

public final class JavaCrashConstants {
    public final static String channel = "distribute";
    public final static String packageName = "com.tordenix.rum.capture.javacrash";
    public final static boolean enabled = false;
}
