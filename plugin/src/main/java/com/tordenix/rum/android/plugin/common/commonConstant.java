/*
 * Holds one version string constant, "8.0.0", named as a limit.
 */
package com.tordenix.rum.android.plugin.common;

public class commonConstant {

    public static final String LIMIT_AGP_VERSION = "8.0.0";

}
