/*
 * Groups a debug flag, a capture identifier and a distribution mode string as compile-time
 * constants for resource capture.
 */
package com.tordenix.rum.android.sdk.resource;

public final class ResourceConstants {

    public static final boolean DEBUG = false;

    public static final String CAPTURE_NAME = "com.tordenix.rum.capture.resource";

    public static final String DISTRIBUTION_MODE = "distribute";
}
