package com.valvifen.android.lap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.valvifen.android.lap";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "exampleClient";
  public static final String LIBRARY_PACKAGE_NAME = "com.valvifen.android.lap";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.2.1.2";
}
