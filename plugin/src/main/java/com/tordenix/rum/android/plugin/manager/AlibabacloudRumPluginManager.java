/*
 * Keeps the plugin's process-wide configuration in a lazily created singleton. setExtension copies
 * the ASM level name and turns the excluded package names into slash-form prefixes, which
 * isInUserExcludeList then matches against internal class names. Until setExtension runs, the ASM
 * level stays asm7 and no class is excluded.
 */
package com.tordenix.rum.android.plugin.manager;

import com.tordenix.rum.android.plugin.extension.AlibabacloudRumExtension;
import com.tordenix.rum.android.plugin.logger.Logger;

import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;

public class AlibabacloudRumPluginManager {
    /**
     * Holder-class idiom: INSTANCE is built on the first call to get(), and JVM class
     * initialization makes this thread-safe without locks.
     */
    private static class SingletonHolder {
        private static final AlibabacloudRumPluginManager INSTANCE = new AlibabacloudRumPluginManager();
    }

    public static AlibabacloudRumPluginManager get() {
        return AlibabacloudRumPluginManager.SingletonHolder.INSTANCE;
    }

    private String asmVersion = "asm7";
    private AlibabacloudRumExtension alibabacloudRumExtension;

    
    /**
     * Each entry ends with a slash, so the prefix for com.foo matches com/foo/Bar but not
     * com/foobar/Baz.
     */
    private final List<String> normalizedExcludePrefixes = new ArrayList<>();

    public void setExtension(AlibabacloudRumExtension extension) {
        this.alibabacloudRumExtension = extension;
        this.asmVersion = extension.asmVersion;
                
                
        initExcludeConfig(extension);
    }

    // Converts the configured package names to internal class-name prefixes (dots to slashes).
    private void initExcludeConfig(AlibabacloudRumExtension extension) {
        // Cleared first, so a second setExtension call replaces the prefixes instead of adding to
        // them.
        normalizedExcludePrefixes.clear();
        if (extension.excludePackages != null && !extension.excludePackages.isEmpty()) {
            for (String pkg : extension.excludePackages) {
                if (pkg != null && !pkg.trim().isEmpty()) {
                                        // Example: " com.example.app " becomes com/example/app,
                                        // and the next step adds the trailing slash.
                                        String normalized = pkg.trim().replace(".", "/");
                    if (!normalized.endsWith("/")) {
                        normalized += "/";
                    }
                    normalizedExcludePrefixes.add(normalized);
                    Logger.debug("Added exclude package prefix: " + normalized);
                }
            }
            Logger.debug("Total exclude packages configured: " + normalizedExcludePrefixes.size());
        }
    }

    
    /**
     * Scans the prefixes in order and stops at the first match. A null or empty name, or an empty
     * prefix list, gives false.
     */
    public boolean isInUserExcludeList(String className) {
        if (className == null || className.isEmpty() || normalizedExcludePrefixes.isEmpty()) {
            return false;
        }
        for (String prefix : normalizedExcludePrefixes) {
            if (className.startsWith(prefix)) {
                Logger.debug("Class excluded by user config: " + className + " (matched prefix: " + prefix + ")");
                return true;
            }
        }
        return false;
    }

    
    public List<String> getExcludePrefixes() {
        // Returns a copy, so callers cannot change the list that exclusion checks read.
        return new ArrayList<>(normalizedExcludePrefixes);
    }

    // Unknown version names fall back to ASM7.
    public int getASMVersion() {
        switch (asmVersion) {
            case "asm6":
                return Opcodes.ASM6;
            case "asm7":
                return Opcodes.ASM7;
            case "asm8":
                return Opcodes.ASM8;
            case "asm9":
                return Opcodes.ASM9;
            default:
                return Opcodes.ASM7;
        }
    }

}
