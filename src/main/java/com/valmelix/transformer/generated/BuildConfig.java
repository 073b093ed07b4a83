package com.valmelix.transformer.generated;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 85000000;
  public static final String VERSION_NAME = "8.5.0.0";
  public static final String WRAPPERS_PACKAGE = "com.valmelix.transformer.wrappers";
}
