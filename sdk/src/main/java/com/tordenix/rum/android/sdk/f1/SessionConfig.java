/*
 * Holds constants for session handling: a debug flag, a preferences name and a channel label.
 */
package com.tordenix.rum.android.sdk.f1;

public final class SessionConfig {

    public final static boolean DEBUG = false;

    public final static String SESSION_PREFS_NAME = "com.tordenix.rum.session";
    public final static String DISTRIBUTE_CHANNEL = "distribute";

}
