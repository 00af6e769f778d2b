package com.lanririx.pianotunerpro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pianotunerpro.lanririx.huawei";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 211109;
  public static final String VERSION_NAME = "2.2";
}
