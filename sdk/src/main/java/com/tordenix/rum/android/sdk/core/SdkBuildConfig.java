package com.tordenix.rum.android.sdk.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class SdkBuildConfig {
  /**
   * Compile-time constant: callers inline it, so changes need their recompilation.
   */
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tordenix.rum.android.sdk";
  public static final String FLAVOR = "distribute";
}
