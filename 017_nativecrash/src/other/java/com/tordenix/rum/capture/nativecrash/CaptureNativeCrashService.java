/*
 * Plugs native crash capture into the capture framework under the name native_crash and the type
 * crash. Installing prepares a crash folder inside the app's files directory and passes it to
 * BreakpadInit. It then reports each dump already in that folder as one telemetry event and
 * deletes the dumps so they are not reported again. Uninstalling only logs and leaves the native
 * handler as it was.
 */
package com.tordenix.rum.capture.nativecrash;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class CaptureNativeCrashService extends BaseCaptureService {

    private static final String TAG = "CaptureNativeCrashService";

    /**
     * Taken from the options at construction and used only to find the app's files directory.
     */
    private final Context context;

    public static CaptureNativeCrashService newInstance(Options options,
                                                        AlibabaCloudOTel otel) {
        return new CaptureNativeCrashService(options, otel);
    }

    public CaptureNativeCrashService(Options options,
                                     AlibabaCloudOTel otel) {
        super(options, otel);
        this.context = options.getContext();
    }

    @Override
    public String captureName() {
        return "native_crash";
    }

    @Override
    public String captureType() {
        return "crash";
    }

    @Override
    public void onInstall(CaptureConfig config) {
        Logger.verbose(TAG, "start install");
        // If mkdirs fails, the later listing returns null and no events are recorded. The result
        // of mkdirs is not checked.
        File crashDir = new File(context.getFilesDir(), "crash");
        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }
        String crashFilePath = crashDir.getAbsolutePath();
        // The native side is initialized before the existing dumps are read. Both steps use the
        // same absolute path.
        BreakpadInit.initBreakpad(crashFilePath);
        List<NativeCrashInfo> infoList = BreakpadInit.getNativeCrashInfoList(crashFilePath);
        // The list is null when the folder cannot be listed. An empty list simply records nothing.
        if (null != infoList) {
            for (NativeCrashInfo info : infoList) {
                startNativeCrashEvent(info);
            }
        }
        // Deletion runs whether or not the list was null, so dumps that failed to parse are
        // removed as well.
        BreakpadInit.deleteCrashFiles(crashFilePath);
        Logger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        Logger.verbose(TAG, "start uninstall");
        Logger.verbose(TAG, "end uninstall");
    }

    /**
     * Builds an ordered attribute map through an anonymous LinkedHashMap subclass and records it
     * as one NativeCrash event on the telemetry object inherited from the base class.
     */
    public void startNativeCrashEvent(NativeCrashInfo info) {
        otel.recordEvent("NativeCrash",
                new LinkedHashMap<String, Object>() {{
                    put("alr.event", "exception");
                    put("exception.escaped", false);
                    put("exception.category.type", "crash");
                    put("exception.category.subtype", "native");
                    // The crash reason fills both the exception message and the exception type.
                    put("exception.message", info.getCrashReason());
                    put("exception.type", info.getCrashReason());
                    // The whole stack trace list is serialized with fastjson into a single string
                    // attribute.
                    put("exception.stacktrace", JSON.toJSONString(info.getStackTraces()));
                    // The int thread number is autoboxed and used for both thread id and thread
                    // name.
                    put("thread.id", info.getRequestingThread());
                    put("thread.name", info.getRequestingThread());
                }}, true, true);
    }
}
