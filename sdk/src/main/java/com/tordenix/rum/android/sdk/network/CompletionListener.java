/*
 * A single-method callback with no arguments and no result, fired when a response stream
 * completes.
 */
package com.tordenix.rum.android.sdk.network;

/**
 * 响应流读完或关闭时的回调
 */
public interface CompletionListener {
    void onComplete();
}
