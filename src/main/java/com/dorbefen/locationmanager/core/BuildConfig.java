package com.dorbefen.locationmanager.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorbefen.tslocationmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "v21";
  public static final String LIBRARY_NAME = "tslocationmanager";
  public static final int VERSION_CODE = 20260727;
  public static final String SIGNATURE_KEY_ID = "ed25519-main-v1";
  public static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAJVzgU8eYwlY1GQeVyeOroGQpFwzkAMS81jqvakA3GHc=";
  public static final String PACKAGE_PREFIX = "com.dorbefen";
  public static final String COMPONENT_ID = "com.dorbefen:tslocationmanager:4.4.1";
  public static final boolean TEST_MODE = false;
  public static final String BUILD_NUMBER = "4069";
  public static final String VERSION_NAME = "4.4.1";
}
