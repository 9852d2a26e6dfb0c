/*
 * Holds fixed constants for the capture package: a package-name string, a "distribute" key and a
 * debug flag set to false.
 */
package com.tordenix.rum.android.sdk.capture2;

public final class CaptureConstants {
    public static final String BASE_PACKAGE = "com.tordenix.rum.capture.core";
    public static final String DISTRIBUTE = "distribute";
    public static final boolean DEBUG = false;
}
