/*
 * Holds compile-time constants; Java inlines these into the classes that use them, so changing one
 * needs those classes recompiled.
 */
package com.tordenix.rum.android.sdk.resource;

public final class ResourceConstants {

    public static final String RESOURCE_CAPTURE_NAME = "com.tordenix.rum.capture.resource";
    public static final boolean CAPTURE_ENABLED = false;
    public static final String DISTRIBUTE_MODE = "distribute";
}
