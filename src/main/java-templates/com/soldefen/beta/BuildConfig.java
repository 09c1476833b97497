package com.soldefen.beta;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.soldefen.beta";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 50030;
  public static final String VERSION_NAME = "0.5.0-beta.30";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final String ALLOWED_HOSTS = "${allowed.hosts}";
  public static final String WEB_ORIGIN = "${web.origin}";
  public static final String PTM_ENVIRONMENT = "${ptm.environment}";
}
