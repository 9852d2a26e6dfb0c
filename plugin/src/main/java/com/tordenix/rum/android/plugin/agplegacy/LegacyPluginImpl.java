/*
 * Legacy setup path that creates the AlibabacloudRumExt extension with ASM version asm7 and
 * registers the transform on the android app extension during apply. After evaluation, it
 * reasserts asm7, then hands the extension to the plugin manager and configures the logger.
 */
package com.tordenix.rum.android.plugin.agplegacy;

import com.tordenix.rum.android.plugin.extension.AlibabacloudRumExtension;
import com.tordenix.rum.android.plugin.logger.Logger;
import com.tordenix.rum.android.plugin.manager.AlibabacloudRumPluginManager;
import com.android.build.gradle.AppExtension;

import java.util.Collections;

import org.gradle.api.Project;

public class LegacyPluginImpl {

    private Project project;

    private String TAG = "LegacyPluginImpl";

    public LegacyPluginImpl(Project project) {
        this.project = project;
    }

    public void init() {
        // Requires the android property to be an AppExtension; for any other type the cast throws.
        AppExtension appExtension = (AppExtension) project.getProperties().get("android");
        AlibabacloudRumExtension alibabacloudRumLegacyExtension = project.getExtensions().create("AlibabacloudRumExt", AlibabacloudRumExtension.class, project);
        alibabacloudRumLegacyExtension.asmVersion = "asm7";
        appExtension.registerTransform(new AlibabacloudRumLegacyTransform(project), Collections.EMPTY_LIST);
        // This runs after the build script has configured the extension, so any asmVersion the
        // user set is forced back to asm7 here.
        project.afterEvaluate(project -> {
            AlibabacloudRumExtension extension =
                    (AlibabacloudRumExtension) project.getExtensions().getByName("AlibabacloudRumExt");
            if (!extension.asmVersion.equals("asm7")) {
                // This message is logged before setDebug below applies showLog, so whether it
                // appears depends on the logger's earlier state.
                Logger.debug("Legacy AGP mode detected: forcing ASM version from '" + extension.asmVersion + "' to 'asm7' for compatibility with AGP 4.x ~ 7.1.x");
                extension.asmVersion = "asm7";
            }
            AlibabacloudRumPluginManager.get().setExtension(extension);
            Logger.setDebug(extension.showLog);
            Logger.debug("ASM Version: " + extension.asmVersion + " (Legacy Transform for AGP 4.x ~ 7.1.x)");
        });
    }
}
