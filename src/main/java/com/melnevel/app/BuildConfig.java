package com.melnevel.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.melnevel.app";
  public static final String WEB_ORIGIN = "https://app.retail-origin.example";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.39";
  public static final int VERSION_CODE = 40;
  public static final boolean DEBUG = false;
}
