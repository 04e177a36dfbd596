package com.renrerio.wordsolitaire;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String ENGINE_NAME = "unity";
  public static final String ENGINE_VERSION_NAME = "6000.0.62f1";
  public static final String ENGINE_SDK_VERSION = "2.5.0";

  public static final String LIBRARY_PACKAGE_NAME = "com.renrerio.wordsolitaire";
}
