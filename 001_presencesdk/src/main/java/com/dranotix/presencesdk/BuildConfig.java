package com.dranotix.presencesdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dranotix.presencesdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "${LIB_VERSION_MAJOR}.${LIB_VERSION_MINOR}.${LIB_VERSION_BUILD}";
  public static final boolean RELEASE_CANDIDATE = false;
  public static final String RELEASE_CANDIDATE_VERSION = "RC01";
  public static final int VERSION_BUILD = 0;
  public static final int VERSION_MAJOR = 1;
  public static final int VERSION_MINOR = 29;
}
