package com.lanvono;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvono.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "LanvonoFree";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "2.0.2";
  public static final String PROVIDER_AUTHORITY = "com.lanvono.lite.contentprovider";
}
