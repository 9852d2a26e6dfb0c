package com.tordenix.rum.otel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.tordenix.rum.otel";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";

}
