package com.dalbeno.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalbeno.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "2.9.5";
  public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
}
