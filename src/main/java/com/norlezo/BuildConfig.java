package com.norlezo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norlezo";
  public static final String BUILD_TYPE = "release_with_wrapper";
  public static final String FLAVOR = "CUSTOMER_SAMPLE";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "v2.1.0.281";
  public static final boolean isIDQC = false;
}
