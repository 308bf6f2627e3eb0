package za.co.brireria.vac;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "za.co.brireria.vac";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "legacySmall";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "5.23.0-32bit";
}
