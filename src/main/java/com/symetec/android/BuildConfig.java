package com.symetec.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.longdoitic.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 27201;
  public static final String VERSION_NAME = "2.7.2";
  // Fields from build type: release
  public static final String BASE_EVENT = "https://event.maker.example/";
  public static final String BASE_ITIC = "https://live.partner.example/";
  public static final String BASE_TRAFFIC = "https://traffic.maker.example/";
}
