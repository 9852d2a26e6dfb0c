/*
 * Holds fixed constants: a logger package name, a boolean flag set to false, and a channel name.
 */
package com.tordenix.rum.android.sdk.logging;

public final class RumConstants {

    public static final String LOGGER_PACKAGE = "com.tordenix.rum.logger";

    public static final boolean DEBUG_ENABLED = false;

    public static final String DISTRIBUTE_CHANNEL = "distribute";
}
