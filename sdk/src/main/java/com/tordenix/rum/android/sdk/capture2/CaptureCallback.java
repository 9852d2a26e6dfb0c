/*
 * Declares a one-method callback that signals completion without passing any result.
 */
package com.tordenix.rum.android.sdk.capture2;

public interface CaptureCallback {
    void onComplete();
}
