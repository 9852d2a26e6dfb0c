/*
 * Records build facts about the SDK as compile-time constants. Because they are static final
 * strings and booleans, Java inlines their values into callers, so callers must be recompiled to
 * see a change. Both feature flags are false.
 */
package com.tordenix.rum.android.sdk.core;

public final class SdkBuildInfo {
    public final static String buildTime = "2026-02-03 10:24:43";
    public final static boolean debugEnabled = false;
    public final static boolean snapshotEnabled = false;
    public final static String coreVersion = "0.1.0-2025011401";
    public final static String sdkVersion = "0.0.0.99-SNAPSHOT";
    public final static String androidPackage = "com.tordenix.rum.android";
    public final static String corePackage = "com.tordenix.rum.core";
    public final static String channel = "distribute";
}
