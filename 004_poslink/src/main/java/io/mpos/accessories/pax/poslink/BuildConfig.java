package io.mpos.accessories.pax.poslink;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.mpos.accessories.pax.poslink";
  public static final String BUILD_TYPE = "release";
}
