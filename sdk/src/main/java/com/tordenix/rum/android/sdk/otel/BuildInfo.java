/*
 * Compile-time constants holding a disabled flag, a package name and a distribution type string.
 */
package com.tordenix.rum.android.sdk.otel;

public final class BuildInfo {

    public static final boolean ENABLED = false;
	public static final String PACKAGE_NAME = "com.tordenix.rum.otel";
    public static final String DISTRIBUTE_TYPE = "distribute";

}
