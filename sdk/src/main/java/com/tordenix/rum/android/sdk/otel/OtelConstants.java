package com.tordenix.rum.android.sdk.otel;

/**
 * Constants used for Open Telemetry (OTel) configuration.
 * Contains configuration flags, package names, and other constant values.
 */
public final class OtelConstants {
    /**
     * Compile-time constant, inlined into callers, so changing it requires recompiling them.
     */
    public static final boolean ENABLED = false;
    public static final String OTEL_PACKAGE = "com.tordenix.rum.otel";
    public static final String DISTRIBUTE_CHANNEL = "distribute";

}
