/*
 * Declares builders that return script text, one for a get-config call keyed by callback id and
 * one for a config update.
 */
package com.tordenix.rum.android.sdk.hooks;

public interface StringTransformer {
    String buildGetConfigScript(String callbackId);
    String buildUpdateConfigScript();
}
