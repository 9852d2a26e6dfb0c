/*
 * Rewrites app bytecode from four static lookup tables that the static initializer builds once and
 * that are only read afterwards. visit records the class name and direct superclass and decides
 * whether the whole class is skipped; visitMethod then wraps each remaining method in a
 * HookMethodNode. That node buffers the whole method as a tree, rewrites its call sites first and
 * its entry second, and raises maxLocals and maxStack itself, because a writer created with flags
 * 0 does not recompute them. It then forwards the method to the next visitor. The plugin manager
 * supplies the ASM api level and the exclusion list, so it must have its extension before any
 * class is visited.
 */
package com.tordenix.rum.android.plugin.asm;

import com.tordenix.rum.android.plugin.common.Constants;
import com.tordenix.rum.android.plugin.common.HookConstant;
import com.tordenix.rum.android.plugin.logger.Logger;
import com.tordenix.rum.android.plugin.manager.AlibabacloudRumPluginManager;
import com.tordenix.rum.android.plugin.transform.AlibabacloudRumSubMethodCell;
import com.tordenix.rum.android.plugin.transform.webview.AlibabacloudRumMethodType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Makes an app class's calls reach the static methods of TrackInstrument (HookConstant.ALIBABACLOUD_RUM_TRACK_CLASS):
 * - a call whose result the TrackInstrument method returns is replaced by it (the receiver goes first);
 * - the URLConnection that URL.openConnection() returns is passed through trackHttpUrlConnection;
 * - a WebView call is preceded by the TrackInstrument method with the view first, the call itself is kept;
 * - listener methods and Application.onCreate call TrackInstrument at their start.
 * The SDK's own classes, the extension's excluded packages and classes or methods annotated @IgnoreAOP are left as they are.
 */
public class AlibabacloudRumClassAdapter extends ClassVisitor {

    // call sites, owner + "." + name + desc
    private static final Map<String, AlibabacloudRumSubMethodCell> REPLACE_CALLS = new HashMap<>();
    /**
     * The TrackInstrument method is inserted right after the call and takes the call's return
     * value. It returns a value of the same type, so the stack keeps the same shape.
     */
    private static final Map<String, AlibabacloudRumSubMethodCell> AFTER_CALLS = new HashMap<>();
    /**
     * The original call is kept, and the TrackInstrument method runs just before it on copies of
     * the receiver and the arguments; see insertBefore.
     */
    private static final Map<String, AlibabacloudRumSubMethodCell> BEFORE_CALLS = new HashMap<>();

    // methods, name + desc (listeners) or super class + "." + name + desc
    private static final Map<String, List<AlibabacloudRumSubMethodCell>> METHOD_ENTRY = new HashMap<>();

    static {
        // Descriptors are assembled from HookConstant and Constants names, so a key only matches a
        // call site whose owner, name and descriptor are exactly equal.
        String okHttpClientDesc = "L" + HookConstant.CLASS_NAME_OKHTTP_CLIENT + ";";
        String cronetEngineDesc = "Lorg/chromium/net/ExperimentalCronetEngine;";
        String okHttp2CallDesc = "Lcom/squareup/okhttp/Call;";
        // The replacement takes the receiver as its first parameter and returns the same type as
        // build(), so swapping the single instruction leaves the stack unchanged.
        addCall(REPLACE_CALLS, HookConstant.CLASS_NAME_OKHTTP_BUILDER, "build", "()" + okHttpClientDesc,
                "trackOkHttpBuilder", "(L" + HookConstant.CLASS_NAME_OKHTTP_BUILDER + ";)" + okHttpClientDesc);
        addCall(REPLACE_CALLS, HookConstant.CLASS_NAME_OKHTTP2_CLIENT, "newCall", "(Lcom/squareup/okhttp/Request;)" + okHttp2CallDesc,
                "trackOkHttp2Client", "(" + Constants.OKHTTP2_DESC + "Lcom/squareup/okhttp/Request;)" + okHttp2CallDesc);
        addCall(REPLACE_CALLS, HookConstant.CLASS_NAME_ORG_CHROMIUM_NET_EXPERIMENTAL_CRONET_ENGINE, "build", "()" + cronetEngineDesc,
                "trackCronetBuilder", "(L" + HookConstant.CLASS_NAME_ORG_CHROMIUM_NET_EXPERIMENTAL_CRONET_ENGINE + ";)" + cronetEngineDesc);
        // Both openConnection overloads map to the same trackHttpUrlConnection, because the hook
        // sees only the returned URLConnection.
        for (String openConnectionDesc : new String[]{"()Ljava/net/URLConnection;", "(Ljava/net/Proxy;)Ljava/net/URLConnection;"}) {
            addCall(AFTER_CALLS, "java/net/URL", "openConnection", openConnectionDesc,
                    "trackHttpUrlConnection", "(Ljava/net/URLConnection;)Ljava/net/URLConnection;");
        }

        // name, desc, name of the X5 method
        String[][] webViewCalls = {
                {"loadUrl", "(Ljava/lang/String;)V", "loadX5Url"},
                {"loadUrl", "(Ljava/lang/String;Ljava/util/Map;)V", "loadX5Url"},
                {"loadData", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "loadX5Data"},
                {"loadDataWithBaseURL", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "loadX5DataWithBaseURL"},
                {"postUrl", "(Ljava/lang/String;[B)V", "postX5Url"}};
        String webViewDesc = "L" + Constants.CLASS_NAME_WEBVIEW + ";";
        String webViewClientDesc = "(Landroid/webkit/WebViewClient;)V";
        String webChromeClientDesc = "(L" + Constants.CLASS_NAME_WEB_CHROME_CLIENT + ";)V";
        // The WebView and RN WebView owners get the same five load calls plus the client setters.
        // The load calls hook TrackInstrument methods of the same name, which take the view as
        // VIEW_DESC.
        for (String owner : new String[]{Constants.CLASS_NAME_WEBVIEW, Constants.CLASS_NAME_RN_WEBVIEW}) {
            for (String[] call : webViewCalls) {
                addViewCall(owner, call[0], call[1], call[0], Constants.VIEW_DESC);
            }
            // For the client setters, the view parameter uses the WebView class descriptor instead
            // of VIEW_DESC.
            addViewCall(owner, "setWebViewClient", webViewClientDesc, "setWebViewClient", webViewDesc);
            addViewCall(owner, "setWebChromeClient", webChromeClientDesc, "setWebChromeClient", webViewDesc);
        }
        // X5 owners hook the X5 method names from the third column, with the view typed as
        // X5_VIEW_DESC.
        for (String[] call : webViewCalls) {
            addViewCall(Constants.CLASS_NAME_X5_WEBVIEW, call[0], call[1], call[2], Constants.X5_VIEW_DESC);
        }
        addViewCall(Constants.CLASS_NAME_X5_WEBVIEW, "setWebViewClient", "(L" + Constants.CLASS_NAME_X5_WEB_VIEW_CLIENT + ";)V",
                "setX5WebViewClient", Constants.X5_VIEW_DESC);
        addViewCall(Constants.CLASS_NAME_X5_WEBVIEW, "setWebChromeClient", "(L" + Constants.CLASS_NAME_X5_WEB_CHROME_CLIENT + ";)V",
                "setX5WebChromeClient", Constants.X5_VIEW_DESC);

        // Entry keys without an owner match any method with this name and descriptor in any class,
        // whatever interface it implements. Each aload or iload index is a parameter slot, because
        // slot 0 is this.
        addEntry("onClick(Landroid/view/View;)V", "trackViewOnClick", "(Landroid/view/View;)V", aload(1));
        addEntry("onClick(Landroid/content/DialogInterface;I)V", "trackDialog", "(Landroid/content/DialogInterface;I)V", aload(1), iload(2));
        // The three-argument onClick reuses trackDialog and passes only the first two parameters;
        // the boolean in slot 3 is not loaded.
        addEntry("onClick(Landroid/content/DialogInterface;IZ)V", "trackDialog", "(Landroid/content/DialogInterface;I)V", aload(1), iload(2));
        addEntry("onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V", "trackListView",
                "(Landroid/widget/AdapterView;Landroid/view/View;I)V", aload(1), aload(2), iload(3));
        addEntry("onGroupClick(Landroid/widget/ExpandableListView;Landroid/view/View;IJ)Z", "trackExpandableListViewOnGroupClick",
                "(Landroid/widget/ExpandableListView;Landroid/view/View;I)V", aload(1), aload(2), iload(3));
        addEntry("onChildClick(Landroid/widget/ExpandableListView;Landroid/view/View;IIJ)Z", "trackExpandableListViewOnChildClick",
                "(Landroid/widget/ExpandableListView;Landroid/view/View;II)V", aload(1), aload(2), iload(3), iload(4));
        addEntry("onCheckedChanged(Landroid/widget/RadioGroup;I)V", "trackRadioGroup", "(Landroid/widget/RadioGroup;I)V", aload(1), iload(2));
        for (String menuMethod : new String[]{"onMenuItemClick", "onOptionsItemSelected", "onContextItemSelected"}) {
            addEntry(menuMethod + "(Landroid/view/MenuItem;)Z", "trackMenuItem", "(Landroid/view/MenuItem;)V", aload(1));
        }
        addEntry("onTabChanged(Ljava/lang/String;)V", "trackTabHost", "(Ljava/lang/String;)V", aload(1));
        addEntry("onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z", "trackViewOnTouch", "(Landroid/view/View;Landroid/view/MotionEvent;)V", aload(1), aload(2));
        // This key carries an owner, so hookEntry only matches it when WEB_CHROME_CLIENT is the
        // class's direct superclass; an indirect subclass is not hooked.
        addEntry(Constants.CLASS_NAME_WEB_CHROME_CLIENT + ".onProgressChanged(" + webViewDesc + "I)V", "onProgressChanged", "(" + webViewDesc + "I)V", aload(1), iload(2));
        addEntry(Constants.CLASS_NAME_X5_WEB_CHROME_CLIENT + ".onProgressChanged(" + Constants.X5_VIEW_DESC + "I)V", "onX5ProgressChanged",
                "(" + Constants.X5_VIEW_DESC + "I)V", aload(1), iload(2));
        // Only direct subclasses of Application are hooked. aload(0) passes the instance itself to
        // startApp.
        addEntry("android/app/Application.onCreate()V", "startApp", "(Landroid/app/Application;)V", aload(0));
    }

    private String className;
    private String superName;
    /**
     * Set in visit and possibly again in visitAnnotation; when it is true, visitMethod passes
     * every method through unchanged.
     */
    private boolean isIgnore;

    public AlibabacloudRumClassAdapter(ClassVisitor classVisitor) {
        // The api level comes from the plugin manager, so the manager must be set up before the
        // adapter is created.
        super(AlibabacloudRumPluginManager.get().getASMVersion(), classVisitor);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
        this.superName = superName;
        // Classes are skipped by prefix: the SDK's own package, the OTel HTTP exporter class, and
        // whatever the manager reports as excluded by the user.
        this.isIgnore = name.startsWith(Constants.ALIBABACLOUD_RUM_PACKAGE)
                || name.startsWith(HookConstant.CLASS_NAME_OTEL_HTTP_EXPORTER)
                || AlibabacloudRumPluginManager.get().isInUserExcludeList(name);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        // ASM delivers class annotations before any visitMethod, so an @IgnoreAOP class annotation
        // sets the flag in time to skip all of its methods.
        if (isIgnoreAnnotation(descriptor)) {
            isIgnore = true;
        }
        return super.visitAnnotation(descriptor, visible);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        // A null visitor means a later visitor dropped the method, so there is nothing to hook.
        // Methods whose names start with INNER_CLASS_METHOD_PREFIX are passed through unchanged.
        if (isIgnore || methodVisitor == null || name.startsWith(Constants.INNER_CLASS_METHOD_PREFIX)) {
            return methodVisitor;
        }
        return new HookMethodNode(access, name, descriptor, signature, exceptions, methodVisitor);
    }

    // Reads the whole method, hooks it, then hands it on.
    private class HookMethodNode extends MethodNode {
        private final MethodVisitor methodVisitor;

        HookMethodNode(int access, String name, String descriptor, String signature, String[] exceptions, MethodVisitor methodVisitor) {
            super(AlibabacloudRumClassAdapter.this.api, access, name, descriptor, signature, exceptions);
            this.methodVisitor = methodVisitor;
        }

        @Override
        public void visitEnd() {
            // Method annotations are only complete at visitEnd, so @IgnoreAOP on the method is
            // checked here, in both the visible and invisible lists.
            if (!hasIgnoreAnnotation(visibleAnnotations) && !hasIgnoreAnnotation(invisibleAnnotations)) {
                // Call sites are rewritten before the entry code is added, so the entry's own
                // INVOKESTATIC is never examined as a call site.
                hookCalls();
                hookEntry();
            }
            // The method is forwarded in every case, hooked or not; without this accept, the
            // method would be missing from the output class.
            accept(methodVisitor);
        }

        private void hookCalls() {
            int tempSize = 0;
            // toArray takes a snapshot, so instructions that set and insert add during the loop
            // are not visited again.
            for (AbstractInsnNode insn : instructions.toArray()) {
                // Only INVOKEVIRTUAL is matched. A call compiled as INVOKEINTERFACE, INVOKESPECIAL
                // or INVOKESTATIC to the same name is left alone.
                if (insn.getOpcode() != Opcodes.INVOKEVIRTUAL) {
                    continue;
                }
                MethodInsnNode call = (MethodInsnNode) insn;
                String key = call.owner + "." + call.name + call.desc;
                AlibabacloudRumSubMethodCell cell;
                if ((cell = REPLACE_CALLS.get(key)) != null) {
                    // Example: Builder.build()OkHttpClient becomes INVOKESTATIC
                    // trackOkHttpBuilder(Builder)OkHttpClient. The builder already on the stack
                    // becomes the first argument, and the result is left where build() left it.
                    instructions.set(call, toInsn(cell));
                } else if ((cell = AFTER_CALLS.get(key)) != null) {
                    instructions.insert(call, toInsn(cell));
                } else if ((cell = BEFORE_CALLS.get(key)) != null) {
                    // Every before-hook in the method starts its temporaries at the same
                    // maxLocals, so the slots are shared, and only the largest need is kept.
                    tempSize = Math.max(tempSize, insertBefore(call, cell));
                } else {
                    continue;
                }
                Logger.debug(className + "." + name + ": " + key + " -> TrackInstrument." + cell.agentName + cell.agentDesc);
            }
            // maxLocals is raised only after the loop. If it were raised inside the loop, each
            // insertBefore would start past the previous one and waste slots.
            maxLocals += tempSize;
        }

        // Keeps the receiver and the arguments in locals past maxLocals, hands them to TrackInstrument, then to the call.
        private int insertBefore(MethodInsnNode call, AlibabacloudRumSubMethodCell cell) {
            // The receiver is an object type of size 1; long and double arguments have size 2, so
            // the slot numbers can skip by two.
            List<Type> types = new ArrayList<>();
            types.add(Type.getObjectType(call.owner));
            types.addAll(Arrays.asList(Type.getArgumentTypes(call.desc)));
            int[] slots = new int[types.size()];
            // Example: WebView.loadUrl(String, Map) with maxLocals 3 gets types [WebView, String,
            // Map] and slots 3, 4, 5, and returns 6 - 3 = 3.
            int slot = maxLocals;
            for (int i = 0; i < slots.length; i++) {
                slots[i] = slot;
                slot += types.get(i).getSize();
            }
            InsnList list = new InsnList();
            // The stores run from the last type to the first, because the last argument is on top
            // of the stack. In the example this is ASTORE 5 (Map), then 4 (String), then 3
            // (WebView).
            for (int i = slots.length - 1; i >= 0; i--) {
                list.add(new VarInsnNode(types.get(i).getOpcode(Opcodes.ISTORE), slots[i]));
            }
            // Round 0 reloads slots 3, 4, 5 for the TrackInstrument call. Round 1 reloads them
            // again for the original call, which then finds the stack exactly as it was.
            for (int round = 0; round < 2; round++) {
                for (int i = 0; i < slots.length; i++) {
                    list.add(new VarInsnNode(types.get(i).getOpcode(Opcodes.ILOAD), slots[i]));
                }
                if (round == 0) {
                    list.add(toInsn(cell));
                }
            }
            instructions.insertBefore(call, list);
            // The number of extra slots this call site needs; the stack never grows past its
            // height before the call, so maxStack is not changed.
            return slot - maxLocals;
        }

        private void hookEntry() {
            // A listener key (name + desc) is tried first; only if there is none is the direct
            // superclass key looked up, so a method matching both gets the listener hook.
            List<AlibabacloudRumSubMethodCell> cells = METHOD_ENTRY.get(name + desc);
            if (cells == null) {
                cells = METHOD_ENTRY.get(superName + "." + name + desc);
            }
            // Static methods have no this in slot 0, and abstract or native methods have no code
            // to insert into.
            if (cells == null || (access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                return;
            }
            InsnList list = new InsnList();
            for (AlibabacloudRumSubMethodCell cell : cells) {
                list.add(toInsn(cell));
            }
            // Inserting at the head puts the loads and the INVOKESTATIC ahead of every original
            // instruction.
            instructions.insert(list);
            // The cells are loads followed by one call, so the stack depth is the number of loads,
            // each of size 1. For example, onChildClick has 4 loads and 5 cells, so maxStack
            // becomes at least 4.
            maxStack = Math.max(maxStack, cells.size() - 1);
            Logger.debug(className + "." + name + desc + " -> TrackInstrument." + cells.get(cells.size() - 1).agentName);
        }
    }

    private static AbstractInsnNode toInsn(AlibabacloudRumSubMethodCell cell) {
        switch (cell.type) {
            case ALOAD:
                return new VarInsnNode(Opcodes.ALOAD, cell.value);
            case ILOAD:
                return new VarInsnNode(Opcodes.ILOAD, cell.value);
            case INVOKESTATIC:
                return new MethodInsnNode(Opcodes.INVOKESTATIC, cell.className, cell.agentName, cell.agentDesc, cell.itf);
            default:
                // Any other cell type stops the transform with an IllegalArgumentException instead
                // of producing bad bytecode.
                throw new IllegalArgumentException("unsupported cell type: " + cell.type);
        }
    }

    private static boolean isIgnoreAnnotation(String descriptor) {
        // Constants.IGNORE_ANNOTATION lacks the trailing ';', so it is appended here to compare
        // with a full descriptor.
        return (Constants.IGNORE_ANNOTATION + ";").equals(descriptor);
    }

    private static boolean hasIgnoreAnnotation(List<AnnotationNode> annotations) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (isIgnoreAnnotation(annotation.desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AlibabacloudRumSubMethodCell aload(int index) {
        return new AlibabacloudRumSubMethodCell(AlibabacloudRumMethodType.ALOAD, index);
    }

    private static AlibabacloudRumSubMethodCell iload(int index) {
        return new AlibabacloudRumSubMethodCell(AlibabacloudRumMethodType.ILOAD, index);
    }

    private static AlibabacloudRumSubMethodCell trackMethod(String agentName, String agentDesc) {
        return new AlibabacloudRumSubMethodCell(AlibabacloudRumMethodType.INVOKESTATIC, HookConstant.ALIBABACLOUD_RUM_TRACK_CLASS, agentName, agentDesc, false);
    }

    private static void addCall(Map<String, AlibabacloudRumSubMethodCell> calls, String owner, String name, String desc, String agentName, String agentDesc) {
        calls.put(owner + "." + name + desc, trackMethod(agentName, agentDesc));
    }

    // The TrackInstrument method takes the view (as viewDesc) followed by the call's arguments.
    private static void addViewCall(String owner, String name, String desc, String agentName, String viewDesc) {
        // desc.substring(1) drops the leading '(', which puts the view first. Example:
        // "(Ljava/lang/String;)V" becomes "(" + viewDesc + "Ljava/lang/String;)V".
        addCall(BEFORE_CALLS, owner, name, desc, agentName, "(" + viewDesc + desc.substring(1));
    }

    /**
     * The loads come first and the TrackInstrument call last, which is what hookEntry and its
     * maxStack formula rely on. A second entry with the same key would replace the first.
     */
    private static void addEntry(String method, String agentName, String agentDesc, AlibabacloudRumSubMethodCell... loads) {
        List<AlibabacloudRumSubMethodCell> cells = new ArrayList<>(Arrays.asList(loads));
        cells.add(trackMethod(agentName, agentDesc));
        METHOD_ENTRY.put(method, cells);
    }
}
