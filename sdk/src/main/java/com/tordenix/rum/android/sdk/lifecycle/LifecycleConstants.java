/*
 * Holds compile-time constants for the lifecycle module: a debug switch, a mode string and a
 * package name.
 */
package com.tordenix.rum.android.sdk.lifecycle;

public final class LifecycleConstants {
    public static final boolean DEBUG = false;
    public static final String distributeMode = "distribute";
    public static final String PACKAGE_NAME = "com.tordenix.rum.capture.view";

}
