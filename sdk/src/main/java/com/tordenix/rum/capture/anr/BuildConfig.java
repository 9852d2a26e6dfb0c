package com.tordenix.rum.capture.anr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tordenix.rum.capture.anr";
  public static final String BUILD_TYPE = "release";
}
