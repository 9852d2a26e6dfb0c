/*
 * Wires the plugin into the AGP variant API. init creates the AlibabacloudRumExt extension and
 * registers AlibabacloudRumTransform on every variant over all classes, project and dependencies
 * alike. Once the build script has been evaluated, the extension's settings are handed to the
 * plugin manager.
 */
package com.tordenix.rum.android.plugin.agpv80;

import com.tordenix.rum.android.plugin.extension.AlibabacloudRumExtension;
import com.tordenix.rum.android.plugin.logger.Logger;
import com.tordenix.rum.android.plugin.manager.AlibabacloudRumPluginManager;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.Variant;

import kotlin.Unit;

import org.gradle.api.Action;
import org.gradle.api.Project;

public class V80PluginImpl {

    private Project project;

    public V80PluginImpl(Project project) {
        this.project = project;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void init() {
        AlibabacloudRumExtension alibabacloudRumExtension = project.getExtensions().create("AlibabacloudRumExt", AlibabacloudRumExtension.class, project);
        AndroidComponentsExtension androidComponents = project.getExtensions().getByType(AndroidComponentsExtension.class);
        // The parameters block has nothing to configure, so it only returns the Unit.INSTANCE that
        // the Kotlin function type requires.
        androidComponents.onVariants(androidComponents.selector().all(), (Action<Variant>) variant ->
                variant.getInstrumentation().transformClassesWith(AlibabacloudRumTransform.class, InstrumentationScope.ALL, params -> Unit.INSTANCE));
        // Values assigned in the build script exist only after evaluation, so the extension
        // reaches the manager and showLog is read here rather than in init.
        project.afterEvaluate(project -> {
            AlibabacloudRumPluginManager.get().setExtension(alibabacloudRumExtension);
            Logger.setDebug(alibabacloudRumExtension.showLog);
            Logger.debug("ASM Version: " + alibabacloudRumExtension.asmVersion + " (Instrumentation API for AGP 7.2+)");
        });
    }
}
