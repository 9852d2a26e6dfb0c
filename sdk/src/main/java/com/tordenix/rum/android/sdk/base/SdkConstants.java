/*
 * Compile-time constants: the debug switch, the package name and the distribution channel.
 */
package com.tordenix.rum.android.sdk.base;

public final class SdkConstants {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.tordenix.rum.android.sdk";
    public static final String CHANNEL = "distribute";
}
