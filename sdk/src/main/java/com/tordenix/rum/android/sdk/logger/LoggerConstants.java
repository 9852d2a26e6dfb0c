/*
 * Holds the logger module's compile-time debug switch, mode string and package name.
 */
package com.tordenix.rum.android.sdk.logger;

public final class LoggerConstants {
    public static final boolean DEBUG = false;
    public static final String distributeMode = "distribute";
    public static final String PACKAGE_NAME = "com.tordenix.rum.logger";

}
