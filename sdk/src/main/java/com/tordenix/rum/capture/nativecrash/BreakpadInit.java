/*
 * Loads the native library "rum-native-core" through a replaceable loader and then hands a dump
 * directory to native breakpad initialization. Once the library has loaded, later calls skip
 * loading and only re-run native init. collectCrashInfos later scans that same directory for
 * ".dmp" files and parses each through a native call. deleteDumpFiles removes them, so crashes
 * must be collected before their files are deleted. The loader and the loaded flag are static
 * shared state that the test hooks swap or reset.
 */
package com.tordenix.rum.capture.nativecrash;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.g.TextBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.TestOnly;

public class BreakpadInit {

    public final static String logTag = "NativeCrash";
    /**
     * Set only after loadLibrary returns normally, so a failed load leaves it false and the next
     * initBreakpad call tries loading again.
     */
    public static volatile boolean libraryLoaded = false;

    public interface LibraryLoader {
        void loadLibrary(String libraryName) throws UnsatisfiedLinkError;
    }

    public static class DefaultLibraryLoader implements LibraryLoader {
        public DefaultLibraryLoader() {
        }

        @Override
        public void loadLibrary(String libraryName) throws UnsatisfiedLinkError {
            System.loadLibrary(libraryName);
        }
    }

    /**
     * Public and static so tests can substitute a loader that records or throws instead of calling
     * System.loadLibrary.
     */
    public static LibraryLoader libraryLoader = new DefaultLibraryLoader();

    private static native void initBreakpadNative(String dumpPath);

    /**
     * Parses one minidump file path into a NativeCrashInfo; collectCrashInfos drops null results.
     */
    private static native NativeCrashInfo minidumpCallback(String filePath);

    /**
     * Loads the native library once, then initializes breakpad with the given dump directory.
     */
    public static void initBreakpad(String dumpPath) {
        if (!libraryLoaded) {
            try {
                libraryLoader.loadLibrary("rum-native-core");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError error) {
                RumLogger.error(logTag, TextBuilders.newBuilder("loadLibrary breakpad-core error: ").append(error.getMessage()).toString());
                // Rethrown after logging, so native init is never reached without the library and
                // the caller sees the failure.
                throw error;
            }
        }
        BreakpadInit.initBreakpadNative(dumpPath);
    }

    public static List<NativeCrashInfo> collectCrashInfos(String dumpDir) {
        // Null comes back for a null or empty path and when listing fails; an existing directory
        // with no ".dmp" files gives an empty list instead.
        if (TextUtils.isEmpty(dumpDir)) {
            return null;
        }

        File dumpFile = new File(dumpDir);
        // only minidump files
        File[] crashFiles = dumpFile.listFiles((dir, name) -> name.endsWith(".dmp"));

        if (crashFiles == null) {
            return null;
        }

        List<NativeCrashInfo> crashInfos = new ArrayList<>();
        for (File crashFile : crashFiles) {
            // The path is rebuilt from the given string, e.g. "/files/svc/crash" and "a.dmp" give
            // "/files/svc/crash/a.dmp".
            NativeCrashInfo crashInfo = minidumpCallback(dumpDir + "/" + crashFile.getName());
            if (crashInfo != null) {
                crashInfos.add(crashInfo);
            }
        }
        return crashInfos;
    }

    /**
     * An empty path or a failed listing counts as nothing to delete and returns true; the first
     * file that fails to delete returns false and leaves the remaining files in place.
     */
    public static boolean deleteDumpFiles(String dumpDir) {
        if (TextUtils.isEmpty(dumpDir)) {
            return true;
        }

        File dumpFile = new File(dumpDir);
        File[] crashFiles = dumpFile.listFiles((dir, name) -> name.endsWith(".dmp"));

        if (crashFiles == null) {
            return true;
        }

        for (File crashFile : crashFiles) {
            if (!crashFile.delete()) {
                return false;
            }
        }

        return true;
    }

    @TestOnly
    public static void setLibraryLoader(LibraryLoader loader) {
        // Null is ignored, keeping the current loader.
        if (loader != null) {
            libraryLoader = loader;
        }
    }

    @TestOnly
    public static void resetLibraryLoader() {
        libraryLoader = new DefaultLibraryLoader();
    }

    @TestOnly
    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    @TestOnly
    public static void resetLibraryLoaded() {
        libraryLoaded = false;
    }
}
