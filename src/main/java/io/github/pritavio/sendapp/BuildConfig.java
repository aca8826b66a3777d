package io.github.pritavio.sendapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "io.github.pritavio.sendapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cool";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "3.3";
}
