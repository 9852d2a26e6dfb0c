package com.tordenix.rum.android.plugin.agplegacy;

import org.objectweb.asm.ClassWriter;

/**
 * ClassWriter that resolves classes through the transform's class loader (app inputs and android.jar).
 */
public class ExtendClassWriter extends ClassWriter {
    private final ClassLoader classLoader;

    public ExtendClassWriter(ClassLoader classLoader, int flags) {
        super(flags);
        this.classLoader = classLoader;
    }

    /**
     * ASM's getCommonSuperClass loads classes through this loader when it computes frames.
     */
    @Override
    protected ClassLoader getClassLoader() {
        return classLoader;
    }
}
