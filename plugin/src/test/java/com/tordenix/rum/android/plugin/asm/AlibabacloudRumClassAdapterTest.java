/*
 * Runs the compiled SampleActivity through AlibabacloudRumClassAdapter and compares the method
 * calls in its onClick, in order. One test checks each kind of hook and verifies the bytecode. The
 * other checks that a class annotated as ignored, or one inside an excluded package, keeps exactly
 * the calls it had.
 */
package com.tordenix.rum.android.plugin.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tordenix.rum.android.plugin.common.Constants;
import com.tordenix.rum.android.plugin.extension.AlibabacloudRumExtension;
import com.tordenix.rum.android.plugin.manager.AlibabacloudRumPluginManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.CheckClassAdapter;

public class AlibabacloudRumClassAdapterTest {
    /**
     * The owner prefix of the TrackInstrument calls the adapter inserts, in the owner.name+desc
     * form that calls() produces.
     */
    private static final String TRACK = "com/tordenix/rum/android/sdk/track/TrackInstrument.";

    @Test
    public void appCallsReachTrackInstrument() throws Exception {
        byte[] out = instrument(sample());
        List<String> calls = calls(out);
        // The entry hook is inserted ahead of all original code, and its ALOAD is not a method
        // call, so trackViewOnClick is the first call.
        assertEquals(TRACK + "trackViewOnClick(Landroid/view/View;)V", calls.get(0));
        // new OkHttpClient.Builder() compiles to its <init> followed directly by build(), so the
        // call right after <init> must be the replacement.
        assertEquals(TRACK + "trackOkHttpBuilder(Lokhttp3/OkHttpClient$Builder;)Lokhttp3/OkHttpClient;", calls.get(calls.indexOf("okhttp3/OkHttpClient$Builder.<init>()V") + 1));
        assertFalse(calls.contains("okhttp3/OkHttpClient$Builder.build()Lokhttp3/OkHttpClient;"));
        // A before-hook keeps the original call, so the WebView.loadUrl call must come right after
        // the TrackInstrument loadUrl call with the view prefixed.
        int loadUrl = calls.indexOf(TRACK + "loadUrl(Landroid/view/View;Ljava/lang/String;Ljava/util/Map;)V");
        assertEquals("android/webkit/WebView.loadUrl(Ljava/lang/String;Ljava/util/Map;)V", calls.get(loadUrl + 1));
        assertEquals(TRACK + "trackHttpUrlConnection(Ljava/net/URLConnection;)Ljava/net/URLConnection;",
                calls.get(calls.indexOf("java/net/URL.openConnection()Ljava/net/URLConnection;") + 1));
        StringWriter errors = new StringWriter();
        // The writer uses flags 0 and recomputes nothing, so verification checks that the
        // adapter's own maxLocals and maxStack changes hold. Any problem is printed to errors, and
        // an empty string means none was found.
        CheckClassAdapter.verify(new ClassReader(out), getClass().getClassLoader(), false, new PrintWriter(errors));
        assertEquals("", errors.toString());
    }

    @Test
    public void ignoredAndExcludedClassesAreLeftUnchanged() throws Exception {
        ClassWriter annotated = new ClassWriter(0);
        // Adds the ignore annotation to the class right after visit, producing an annotated copy
        // of the sample without needing a second source class.
        new ClassReader(sample()).accept(new ClassVisitor(Opcodes.ASM9, annotated) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                super.visit(version, access, name, signature, superName, interfaces);
                super.visitAnnotation(Constants.IGNORE_ANNOTATION + ";", true).visitEnd();
            }
        }, 0);
        assertEquals(calls(sample()), calls(instrument(annotated.toByteArray())));
        // "com.example" is the sample's package, so the exclusion list alone has to keep the
        // adapter from changing it.
        assertEquals(calls(sample()), calls(instrument(sample(), "com.example")));
    }

    private static byte[] sample() throws Exception {
        return AlibabacloudRumClassAdapterTest.class.getResourceAsStream("/com/example/app/SampleActivity.class").readAllBytes();
    }

    private static byte[] instrument(byte[] bytes, String... excludePackages) {
        AlibabacloudRumExtension extension = new AlibabacloudRumExtension(null);
        extension.excludePackages = Arrays.asList(excludePackages);
        // The extension goes onto the plugin manager singleton, so each call replaces the
        // exclusions left by the previous one.
        AlibabacloudRumPluginManager.get().setExtension(extension);
        ClassWriter classWriter = new ClassWriter(0);
        new ClassReader(bytes).accept(new AlibabacloudRumClassAdapter(classWriter), 0);
        return classWriter.toByteArray();
    }

    private static List<String> calls(byte[] bytes) {
        ClassNode classNode = new ClassNode();
        new ClassReader(bytes).accept(classNode, 0);
        List<String> calls = new ArrayList<>();
        for (MethodNode method : classNode.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                // Only calls inside methods named onClick are gathered, in instruction order, so
                // the indexOf checks depend on where they sit in the bytecode.
                if (method.name.equals("onClick") && insn instanceof MethodInsnNode) {
                    MethodInsnNode call = (MethodInsnNode) insn;
                    calls.add(call.owner + "." + call.name + call.desc);
                }
            }
        }
        return calls;
    }
}
