/*
 * A callback with a single no-argument method to signal completion.
 */
package com.tordenix.rum.capture.core;

public interface RunnerCompleteCallBack {
   public void onComplete();
}
