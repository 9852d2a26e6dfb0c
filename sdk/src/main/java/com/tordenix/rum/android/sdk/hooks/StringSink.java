/*
 * Declares a receiver for an event data string and for a get-config request identified by a
 * callback id.
 */
package com.tordenix.rum.android.sdk.hooks;

public interface StringSink {
    void processEvent(String data);
    void processGetConfig(String callbackId);
}
