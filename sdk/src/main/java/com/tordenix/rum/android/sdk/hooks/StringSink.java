package com.tordenix.rum.android.sdk.hooks;

public interface StringSink {
    void logDebug(String msg);
    void logInfo(String msg);
}
