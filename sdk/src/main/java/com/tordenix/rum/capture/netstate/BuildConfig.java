package com.tordenix.rum.capture.netstate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.tordenix.rum.capture.netstate";
  public static final String BUILD_TYPE = "release";
}
