/*
 * Checks whether the class named by PACKAGE_SOPHIX is present, returning that Class or null.
 */
package com.tordenix.rum.core.utils;

public class PackageUtils {

    public static final String TAG = "PackageUtils";
    private static final String PACKAGE_SOPHIX = "com.taobao.sophix.SophixApplication";

    /**
     * 获取阿里云Sophix类，不存在时返回null
     */
    public static Class<?> getSophixClass() {
        try {
            // Only ClassNotFoundException is caught; when the class is found, Class.forName also
            // initializes it.
            return Class.forName(PACKAGE_SOPHIX);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
