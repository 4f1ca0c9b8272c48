package com.quadarix.siniestros;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quadarix.siniestros";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.1";
  public static final int VERSION_CODE = 3;
  // The JVM system properties siniestros.base_url / siniestros.update_url point runs and tests at
  // the local stub server.
  public static final String BASE_URL = System.getProperty("siniestros.base_url", "https://api.example");
  public static final String UPDATE_URL = System.getProperty("siniestros.update_url", "https://actualizaciones.example/apps/siniestros");
}
