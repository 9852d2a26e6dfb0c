package com.tordenix.rum.core.capture;

/**
 * @ClassName: CAPTURESTATE
 */
public enum CaptureState {
    /**
     * Uninstalled - The default state before installing any capture.
     */
    UNINSTALLED,
    /**
     * Installed - The capture is installed successfully, no matter it is enabled or disabled.
     */
    INSTALLED,
    /**
     * Stopped - The captured data has been cached or sent.
     */
    STOPPED
}
