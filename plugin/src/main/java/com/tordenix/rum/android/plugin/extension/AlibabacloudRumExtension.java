package com.tordenix.rum.android.plugin.extension;

import org.gradle.api.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * The "AlibabacloudRumExt" block of the app's build script, read by AlibabacloudRumPluginManager.
 */
public class AlibabacloudRumExtension {
    // asm6 ~ asm9; the legacy transform forces asm7
    public String asmVersion = "asm9";

    // packages (dot form) whose classes are not instrumented
    public List<String> excludePackages = new ArrayList<>();

    /**
     * When true, LegacyPluginImpl turns on Logger debug output once the project has been
     * evaluated.
     */
    public boolean showLog = false;

    /**
     * The project is not kept; the tests construct this with null.
     */
    public AlibabacloudRumExtension(Project project) {
    }
}
