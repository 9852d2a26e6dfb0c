/*
 * Opcode kinds for instruction steps, split into generated-code and hook-lookup groups.
 */
package com.tordenix.rum.android.plugin.transform.webview;

public enum AlibabacloudRumMethodType {
    //GENERATE
    ALOAD,
    ILOAD,
    INVOKEVIRTUAL,
    INVOKESPECIAL,
    //FOR HOOK
    GETSTATIC,
    GETFIELD,
    INVOKESTATIC
}
