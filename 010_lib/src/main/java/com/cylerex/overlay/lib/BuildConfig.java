package com.cylerex.overlay.lib;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.cylerex.overlay.lib";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
