/*
 * Builds the class loader that ExtendClassWriter hands to ASM, so that class lookups while writing
 * a class can see the app's own classes, its dependencies and the platform classes. Each directory
 * and jar of both input collections becomes one URL, and each boot classpath entry follows them.
 */
package com.tordenix.rum.android.plugin.agplegacy;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.gradle.AppExtension;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.gradle.api.Project;

public class ClassLoaderHelper {

    // A class loader over the transform's inputs, its referenced inputs and the android boot classpath.
    public static ClassLoader getClassLoader(Collection<TransformInput> inputs, Collection<TransformInput> referencedInputs, Project project) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        List<TransformInput> allInputs = new ArrayList<>(inputs);
        allInputs.addAll(referencedInputs);
        for (TransformInput input : allInputs) {
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                urls.add(directoryInput.getFile().toURI().toURL());
            }
            for (JarInput jarInput : input.getJarInputs()) {
                urls.add(jarInput.getFile().toURI().toURL());
            }
        }
        // The "android" property must be an AppExtension: any other type fails this cast, and a
        // missing property gives null and a NullPointerException on the next line.
        AppExtension appExtension = (AppExtension) project.getProperties().get("android");
        for (File file : appExtension.getBootClasspath()) {
            urls.add(file.toURI().toURL());
        }
        // The loader asks its parent first, then the URLs in the order they were added, so the
        // inputs come before the boot classpath.
        return new URLClassLoader(urls.toArray(new URL[0]));
    }
}
