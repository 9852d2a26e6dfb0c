/*
 * Sets up the pre-8 path. It registers the AlibabacloudRumExt extension and the legacy transform
 * on the android app extension, then, after evaluation, passes the configured extension to
 * AlibabacloudRumPluginManager and sets logging from showLog.
 */
package com.tordenix.rum.android.plugin.agplegacy;

import com.tordenix.rum.android.plugin.extension.AlibabacloudRumExtension;
import com.tordenix.rum.android.plugin.logger.Logger;
import com.tordenix.rum.android.plugin.manager.AlibabacloudRumPluginManager;
import com.android.build.gradle.AppExtension;

import java.util.Collections;

import org.gradle.api.Project;

/**
 * 8以前的插桩方案
 */
public class LegacyPluginImpl {
    private Project project;


    private String TAG = "LegacyPluginImpl";

    public LegacyPluginImpl(Project project) {
        this.project = project;
    }

    public void init() {
        AppExtension appExtension = (AppExtension) project.getProperties().get("android");
        project.getExtensions().create("AlibabacloudRumExt", AlibabacloudRumExtension.class, project);
        appExtension.registerTransform(new AlibabacloudRumLegacyTransform(project), Collections.EMPTY_LIST);
        // Deferred until after evaluation so the build script has already filled in the
        // extension's values.
        project.afterEvaluate(project -> {
            AlibabacloudRumExtension extension = (AlibabacloudRumExtension) project.getExtensions().getByName("AlibabacloudRumExt");
            AlibabacloudRumPluginManager.get().setExtension(extension);
            Logger.setDebug(extension.showLog);
            Logger.debug("ASM Version:asm7.");
        });

    }


}
