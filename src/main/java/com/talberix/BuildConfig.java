package com.talberix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hyperlinksoftware.talberix_sd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "3.0.2";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final String API_BASE_URL = "https://api.vpnservice.example";
  public static final String DEFAULT_LOCALE = "zh";
  public static final String DISTRIBUTION = "standard";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
