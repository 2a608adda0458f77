package com.dranotix.presencesdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.dranotix.presencesdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final boolean RELEASE_CANDIDATE = Boolean.parseBoolean("false");
  public static final String RELEASE_CANDIDATE_VERSION = "RC01";
  public static final int VERSION_BUILD = 0;
  public static final int VERSION_MAJOR = 2;
  public static final int VERSION_MINOR = 11;
}
