package com.brivira.breezeplayer2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brivira.breezeplayer2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 1491;
  public static final String VERSION_NAME = "1.4.181";
}
