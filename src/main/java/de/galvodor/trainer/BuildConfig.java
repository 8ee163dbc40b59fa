package de.galvodor.trainer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.galvodor.trainer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.1";
  public static final int VERSION_CODE = 20100100;
}
