package com.maven.mavenflip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.jus.tjrs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tjrs";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "2.0";
}
