/*
 * Gradle plugin entry point that chooses an instrumentation backend by probing which Android
 * Gradle Plugin API classes can be loaded, then hands the project to that backend's init. The
 * instrumentation API is preferred whenever it is found, and the transform API is the fallback. If
 * neither loads, applying the plugin fails the build.
 */
package com.tordenix.rum.android.plugin;

import com.tordenix.rum.android.plugin.agplegacy.LegacyPluginImpl;
import com.tordenix.rum.android.plugin.agpv80.V80PluginImpl;
import com.tordenix.rum.android.plugin.logger.Logger;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class AlibabacloudRumPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        boolean useInstrumentationApi = isInstrumentationApiAvailable();
        boolean useTransformApi = isTransformApiAvailable();

        Logger.debug("AGP Version Detection - Instrumentation API available: " +
                    useInstrumentationApi + ", Transform API available: " + useTransformApi);

        // This is checked first, so when both probes succeed the instrumentation path wins and the
        // legacy transform is never registered.
        if (useInstrumentationApi) {
            Logger.debug("Using Instrumentation API (AGP 7.2+)");
            V80PluginImpl v80Plugin = new V80PluginImpl(project);
            v80Plugin.init();
        } else if (useTransformApi) {
            Logger.debug("Using Transform API (AGP 4.x ~ 7.1.x)");
            LegacyPluginImpl legacyPlugin = new LegacyPluginImpl(project);
            legacyPlugin.init();
        } else {
            throw new IllegalStateException(
                "Unsupported Android Gradle Plugin version. This plugin requires AGP 4.x or later. " +
                "Neither Instrumentation API (AGP 7.2+) nor Transform API (AGP 4.x ~ 7.x) is available."
            );
        }
    }

    /**
     * The probe loads the class by name. A ClassNotFoundException means the API is absent from the
     * classpath this plugin sees, so no version string has to be parsed.
     */
    private boolean isInstrumentationApiAvailable() {
        try {
            Class.forName("com.android.build.api.variant.Instrumentation");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private boolean isTransformApiAvailable() {
        try {
            Class.forName("com.android.build.api.transform.Transform");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
