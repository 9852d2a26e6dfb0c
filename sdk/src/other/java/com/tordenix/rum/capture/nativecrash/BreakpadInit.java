/*
 * Wraps the native crash library. It loads the library once through a replaceable loader and
 * passes a folder to the native initializer. Later it turns the .dmp files found in that folder
 * into NativeCrashInfo objects and deletes them. initBreakpad must have loaded the library before
 * collectCrashes runs, because dump parsing is a native method.
 */
package com.tordenix.rum.capture.nativecrash;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.logger.RumLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.TestOnly;

public class BreakpadInit {
    public static final String TAG = "NativeCrash";
    /**
     * Set only after a successful load, so a failed load leaves it false and the next initBreakpad
     * call tries again.
     */
    public static volatile boolean initialized = false;

    @TestOnly
    public static boolean isInitialized() {
        return initialized;
    }

    public interface LibraryLoader {
        void loadLibrary(String name) throws UnsatisfiedLinkError;
    }

    public static class DefaultLibraryLoader implements LibraryLoader {
        @Override
        public void loadLibrary(String name) throws UnsatisfiedLinkError {
            System.loadLibrary(name);
        }
    }

    public static LibraryLoader libraryLoader = new DefaultLibraryLoader();

    @TestOnly
    public static void setLibraryLoader(LibraryLoader loader) {
        // A null loader is ignored and the current loader is kept.
        if (loader != null) {
            libraryLoader = loader;
        }
    }

    @TestOnly
    public static void resetLibraryLoader() {
        libraryLoader = new DefaultLibraryLoader();
    }

    @TestOnly
    public static void resetInitialized() {
        initialized = false;
    }

    /**
     * The native initializer runs on every call, even when the library was already loaded. A load
     * failure is logged and the UnsatisfiedLinkError is rethrown.
     */
    public static void initBreakpad(String fileLocation) {
        if (!initialized) {
            try {
                libraryLoader.loadLibrary("rum-native-core");
                initialized = true;
            } catch (UnsatisfiedLinkError e) {
                RumLogger.error(TAG, "loadLibrary breakpad-core error: " + e.getMessage());
                throw e;
            }
        }

        initBreakpadNative(fileLocation);
    }

    private static native void initBreakpadNative(String fileLocation);

    /**
     * 将所有 .dmp 文件全部转为崩溃信息
     *
     * @param locationPath 崩溃堆栈保存的文件夹
     * @return 收集到的 native 崩溃
     */
    public static List<NativeCrashInfo> collectCrashes(String locationPath) {
        // Returns null, not an empty list, for an empty path or for a folder that cannot be
        // listed, such as one that does not exist.
        if (TextUtils.isEmpty(locationPath)) return null;

        File dir = new File(locationPath);
        File[] lists = dir.listFiles((dir1, name) -> name.endsWith(".dmp"));
        if (lists == null) return null;

        List<NativeCrashInfo> nativeCrashInfos = new ArrayList<>();
        for (File crashFile : lists) {
            final String crashFilePath = locationPath + "/" + crashFile.getName();
            NativeCrashInfo nativeCrashInfo = minidumpCallback(crashFilePath);
            // Dumps for which the native parser returns no crash are skipped.
            if (nativeCrashInfo == null) {
                continue;
            }
            nativeCrashInfos.add(nativeCrashInfo);
        }
        return nativeCrashInfos;
    }

    /**
     * 清空所有 .dmp 崩溃文件
     *
     * @param locationPath 崩溃堆栈保存的文件夹
     * @return 全部删除成功返回 true，任一文件删除失败立即返回 false
     */
    public static boolean deleteCrashFiles(String locationPath) {
        // Having nothing to delete counts as success: an empty path or an unlistable folder
        // returns true.
        if (TextUtils.isEmpty(locationPath)) return true;

        File dir = new File(locationPath);
        File[] lists = dir.listFiles((dir1, name) -> name.endsWith(".dmp"));
        if (lists == null) return true;

        for (File crashFile : lists) {
            // Stops at the first failed delete, so any later .dmp files stay in place.
            if (!crashFile.delete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取单个 dmp
     *
     * @param filePath .dmp 文件的路径
     * @return 崩溃信息，为空表示未解析到崩溃
     */
    private static native NativeCrashInfo minidumpCallback(String filePath);
}
