package com.tordenix.rum.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tordenix.rum.core";
  public static final String BUILD_TYPE = "release";
  public static final String RUM_ANDROID_PROTOCOL_VERSION = "0.1.0-2025011401";
  public static final String RUM_ANDROID_SDK_BUILD_TIME = "2025-05-25 13:16:15";
  public static final String RUM_ANDROID_SDK_NAME = "com.tordenix.rum.android";
  public static final String RUM_ANDROID_SDK_VERSION = "1.0.2-SNAPSHOT";
}
