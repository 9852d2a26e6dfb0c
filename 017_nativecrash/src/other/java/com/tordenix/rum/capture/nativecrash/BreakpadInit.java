/*
 * Loads the native crash library when the class is first used and wraps its two native entry
 * points. One entry point hands a crash directory to native code. The other parses a single dump
 * file into a NativeCrashInfo. The directory helpers scan for files ending in .dmp, and the
 * service calls init, then parse, then delete on the same path.
 */
package com.tordenix.rum.capture.nativecrash;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BreakpadInit {

    private static final String TAG = "NativeCrash";

    static {
        System.loadLibrary("breakpad-core");
    }

    public static void initBreakpad(String path) {
        initBreakpadNative(path);
    }

    /**
     * Returns null for a null or empty path, or when listFiles yields null (not a directory, or
     * unreadable). Otherwise returns a possibly empty list, and dumps whose native parse gives
     * null are skipped.
     */
    public static List<NativeCrashInfo> getNativeCrashInfoList(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File dir = new File(path);
        List<NativeCrashInfo> infoList = new ArrayList<>();
        File[] files = dir.listFiles((dir1, name) -> name.endsWith(".dmp"));
        if (null == files) {
            return null;
        }
        for (File file: files) {
            // Joins the directory string and the file name with "/", so a path "/x/crash" and file
            // "a.dmp" give "/x/crash/a.dmp".
            NativeCrashInfo info = minidumpCallback(path + "/" + file.getName());
            if (null != info) {
                infoList.add(info);
            }
        }
        return infoList;
    }

    private static native void initBreakpadNative(String path);

    private static native NativeCrashInfo minidumpCallback(String filePath);

    /**
     * Removes every .dmp file in the directory, whether or not it was parsed. Failed deletions are
     * ignored, and an empty or unlistable path does nothing.
     */
    public static void deleteCrashFiles(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File dir = new File(filePath);
        File[] files = dir.listFiles((dir1, name) -> name.endsWith(".dmp"));
        if (null == files) {
            return;
        }
        for (File file: files) {
            file.delete();
        }
    }
}
