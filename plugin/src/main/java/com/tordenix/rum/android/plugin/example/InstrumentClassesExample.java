package com.tordenix.rum.android.plugin.example;

import com.tordenix.rum.android.plugin.agpv80.AlibabacloudRumTransform;
import com.tordenix.rum.android.plugin.extension.AlibabacloudRumExtension;
import com.tordenix.rum.android.plugin.manager.AlibabacloudRumPluginManager;
import com.android.build.api.instrumentation.InstrumentationContext;
import com.android.build.api.instrumentation.InstrumentationParameters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.gradle.api.provider.Property;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Stands in for the host's transform run (AGP's instrumentation, which can't run here): runs the factory
 * that V80PluginImpl registers over a directory of compiled classes and writes them to an output directory
 * (the adapter logs each hook it makes).
 * Usage: InstrumentClassesExample CLASSES_DIR OUTPUT_DIR [EXCLUDED_PACKAGE ...]
 */
public class InstrumentClassesExample {
    public static void main(String[] args) throws IOException {
        File inputDir = new File(args[0]);
        File outputDir = new File(args[1]);
        AlibabacloudRumExtension extension = new AlibabacloudRumExtension(null);
        extension.excludePackages = Arrays.asList(args).subList(2, args.length);
        AlibabacloudRumPluginManager.get().setExtension(extension);
        AlibabacloudRumTransform factory = new AlibabacloudRumTransform() {
            @Override
            public Property<InstrumentationParameters.None> getParameters() {
                return null;
            }

            @Override
            public InstrumentationContext getInstrumentationContext() {
                return null;
            }
        };
        for (File file : FileUtils.listFiles(inputDir, new String[]{"class"}, true)) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            ClassReader classReader = new ClassReader(bytes);
            // the host's default frames mode copies frames and max sizes
            ClassWriter classWriter = new ClassWriter(0);
            classReader.accept(factory.createClassVisitor(null, classWriter), 0);
            File outFile = new File(outputDir, inputDir.toPath().relativize(file.toPath()).toString());
            FileUtils.writeByteArrayToFile(outFile, classWriter.toByteArray());
            System.out.println("written " + outFile);
        }
    }
}
