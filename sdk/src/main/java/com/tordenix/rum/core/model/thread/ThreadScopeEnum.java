/*
 * Two scope constants, ONLY_MAIN and ALL, each carrying the integer code returned by getScope.
 */
package com.tordenix.rum.core.model.thread;

public enum ThreadScopeEnum {
    ONLY_MAIN(0),
    ALL(1);

    private int scope;

    ThreadScopeEnum(int scope) {
        this.scope = scope;
    }

    public int getScope() {
        return scope;
    }
}
