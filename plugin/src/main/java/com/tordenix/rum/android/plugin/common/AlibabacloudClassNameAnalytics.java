package com.tordenix.rum.android.plugin.common;

public class AlibabacloudClassNameAnalytics {

    // entry name with '/' replaced by '.', e.g. "com.example.MainActivity.class"
    public static boolean isClass(String fileName) {
        // Only the suffix is checked, so any name ending in ".class" counts, whatever its package
        // or whether it is an inner class.
        return fileName.endsWith(".class");
    }
}
