package com.dialog.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dialog.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1430040100;
  public static final String VERSION_NAME = "14.30.4";
}
