package com.fenmenex.solostrada;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.fenmenex.solostrada";
  public static final String BUILD_TYPE = "debug";
  public static final String CLE_METEO_FRANCE = "YOUR_METEO_FRANCE_API_KEY";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.5.10";
}
