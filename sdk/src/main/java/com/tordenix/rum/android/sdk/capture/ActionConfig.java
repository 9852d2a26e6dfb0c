/*
 * Holds fixed compile-time values: two strings and a debug flag that is off.
 */
package com.tordenix.rum.android.sdk.capture;

public final class ActionConfig {
  public static final String ACTION_PACKAGE = "com.tordenix.rum.capture.action";
  public static final String CHANNEL = "distribute";
  public static final boolean DEBUG_ENABLED = false;
}
