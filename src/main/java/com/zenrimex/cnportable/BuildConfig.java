package com.zenrimex.cnportable;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenrimex.cnportable";
  public static final String BUILD_TYPE = "release";
  public static final String channel = "website";
  public static final int VERSION_CODE = 143;
  public static final String VERSION_NAME = "8.3.4_website";
}
