/*
 * Pairs the current and previous session ids; Options.setSession fills both.
 */
package com.tordenix.rum.core;

public class SessionOptions {

    public String sessionId;
    public String previousSessionId;

}
