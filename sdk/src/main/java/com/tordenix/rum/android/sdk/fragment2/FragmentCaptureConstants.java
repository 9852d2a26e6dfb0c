/*
 * Holds three compile-time constants: a channel name, a dotted tag string and an enabled flag that
 * is false.
 */
package com.tordenix.rum.android.sdk.fragment2;

public final class FragmentCaptureConstants {
    public final static String channel = "distribute";
    public final static String fragmentSupportTag = "com.tordenix.rum.capture.fragment.support";
    public final static boolean enabled = false;
}
