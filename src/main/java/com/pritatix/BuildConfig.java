package com.pritatix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.pritatix";
  public static final String BUILD_TYPE = "china";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 24016892;
  public static final String VERSION_NAME = "1.24.1c";
  // Fields from build type: china
  public static final boolean CHINA_VERSION = true;
}
