package ru.nortetia.sagittarius;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.nortetia.zen.free";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "ZenMaster";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "4.3";
}
