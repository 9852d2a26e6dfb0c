/*
 * Starts a StringBuilder pre-filled with the given message for further appends.
 */
package com.tordenix.rum.android.sdk.base;

public final class LogMessageBuilder {

  public static StringBuilder newStringBuilder(String message) {
    return new StringBuilder().append(message);
  }
}
