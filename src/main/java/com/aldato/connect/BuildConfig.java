package com.aldato.connect;

/**
 * Compile-time constants for this build.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.aldato.connect";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.8.2";

  public static final String FLAVOR = "sideload";

  public static final boolean SIDELOAD_UPDATES = true;

  public static final boolean FOREGROUND_INVITE_WATCH = true;
}
