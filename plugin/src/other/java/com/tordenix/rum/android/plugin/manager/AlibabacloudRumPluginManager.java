/*
 * Single shared holder for the plugin's extension settings: setExtension copies the chosen ASM
 * version string, and getASMVersion maps it to an ASM API constant, defaulting to ASM7.
 */
package com.tordenix.rum.android.plugin.manager;

import com.tordenix.rum.android.plugin.extension.AlibabacloudRumExtension;

import org.objectweb.asm.Opcodes;

public class AlibabacloudRumPluginManager {

    /**
     * The holder class defers creating the instance until get() first runs, relying on JVM class
     * initialization.
     */
    private static class SingletonHolder {
        private static final AlibabacloudRumPluginManager INSTANCE = new AlibabacloudRumPluginManager();
    }

    public static AlibabacloudRumPluginManager get() {
        return SingletonHolder.INSTANCE;
    }

    private String asmVersion = "asm7";
    private AlibabacloudRumExtension alibabacloudRumExtension;

    public void setExtension(AlibabacloudRumExtension extension) {
        this.alibabacloudRumExtension = extension;
        asmVersion = alibabacloudRumExtension.asmVersion;
    }

    public int getASMVersion() {
        // Unknown strings such as "asm5" fall through to ASM7, while a null version string throws
        // here.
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
