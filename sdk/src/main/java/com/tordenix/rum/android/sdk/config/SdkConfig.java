/*
 * Holds compile-time SDK constants: a package name string, a distribution channel, and a disabled
 * debug flag.
 */
package com.tordenix.rum.android.sdk.config;

public final class SdkConfig {
    
    //Package name.
    public static final String PACKAGE_NAME = "com.tordenix.rum.capture.network.okhttp2";
    //Channel.
    public static final String CHANNEL = "distribute";

    
    public static final boolean DEBUG = false;
}
