/*
 * String constants and a debug flag fixed to false for the session package.
 */
package com.tordenix.rum.android.sdk.session;

/**
 * Session constants
 */

public final class SessionConstants {
    public static final String SESSION_PREF_PREFIX = "com.tordenix.rum.session";
    public static final String DISTRIBUTE_CHANNEL = "distribute";

    public static final boolean debug = false;
}
