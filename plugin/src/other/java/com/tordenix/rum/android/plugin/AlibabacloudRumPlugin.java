/*
 * Gradle plugin entry point. It reads the running Android Gradle Plugin version and hands setup to
 * one of two implementations: the Transform-based one below 8.0.0, and the instrumentation-factory
 * one at or above it.
 */
package com.tordenix.rum.android.plugin;

import com.tordenix.rum.android.plugin.agplegacy.LegacyPluginImpl;
import com.tordenix.rum.android.plugin.agpv80.V80PluginImpl;
import com.android.builder.model.Version;
import com.android.repository.Revision;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class AlibabacloudRumPlugin implements Plugin<Project> {

    /**
     * 当版本低于8时，走8以前的逻辑，否则走8以后的逻辑
     */
    @Override
    public void apply(Project project) {
        Revision currentVersion = Revision.parseRevision(Version.ANDROID_GRADLE_PLUGIN_VERSION);
        Revision limitVersion = new Revision(8, 0, 0);
        // compareTo below zero means strictly older, so 7.4.2 takes the legacy branch while 8.0.0
        // itself and 8.1.0 take the newer one.
        if (currentVersion.compareTo(limitVersion) < 0) {
            //8 以前
            LegacyPluginImpl legacyPlugin = new LegacyPluginImpl(project);
            legacyPlugin.init();
        } else {
            //8以后
            V80PluginImpl v80Plugin = new V80PluginImpl(project);
            v80Plugin.init();

        }
    }
}
