/*
 * Returns true when any build fingerprint, model or hardware string matches one of several
 * emulator markers, and false otherwise.
 */
package com.tordenix.rum.android.sdk.util;

import android.os.Build;

/**
 * 是否运行在模拟器上
 */
public class HardwareInfo {

    public static Boolean isSimulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE);
    }
}
