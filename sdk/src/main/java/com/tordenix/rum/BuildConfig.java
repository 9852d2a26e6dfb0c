package com.tordenix.rum;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tordenix.rum";
  public static final String BUILD_TYPE = "release";
  public static final String RUM_SDK_VERSION = "2.2.9";
}
