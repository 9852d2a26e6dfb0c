/*
 * Holds fixed compile-time values: two strings and a debug flag that is off.
 */
package com.tordenix.rum.android.sdk.otel;

public final class OtelConstants {
  public static final String OTEL_PACKAGE = "com.tordenix.rum.otel";
  public static final String CHANNEL = "distribute";
  public static final boolean DEBUG_ENABLED = false;
}
