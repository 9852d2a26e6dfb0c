/*
 * Data holder for one bytecode instruction step, keyed by its opcode kind. Each constructor fills
 * only the fields that kind uses: owner, name, descriptor and interface flag; an int value; or a
 * class name.
 */
package com.tordenix.rum.android.plugin.transform;

import com.tordenix.rum.android.plugin.transform.webview.AlibabacloudRumMethodType;

public class AlibabacloudRumSubMethodCell {
    public AlibabacloudRumMethodType type;
    /**
     * Left null by every constructor except the five-argument one, apart from className, which the
     * two-argument class constructor also sets.
     */
    public String className, agentName, agentDesc;
    /**
     * Set only by the (type, int) constructor; elsewhere it keeps its default of 0.
     */
    public int value;
    public boolean itf;

    public AlibabacloudRumSubMethodCell(AlibabacloudRumMethodType type, String className, String agentName, String agentDesc, boolean itf) {
        this.className = className;
        this.agentName = agentName;
        this.agentDesc = agentDesc;
        this.type = type;
        this.itf = itf;
    }

    public AlibabacloudRumSubMethodCell(AlibabacloudRumMethodType type, int value) {
        this.type = type;
        this.value = value;
    }

    public AlibabacloudRumSubMethodCell(AlibabacloudRumMethodType type, String className) {
        this.type = type;
        this.className = className;
    }

    public AlibabacloudRumSubMethodCell(AlibabacloudRumMethodType type) {
        this.type = type;
    }
}
