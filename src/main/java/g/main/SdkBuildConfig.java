/*
 * Compile-time constants identifying the SDK build: its identifier, build type, flavor and
 * version.
 */
package g.main;

public final class SdkBuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "game_sdk.packers.rocket_sdk";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "i18n";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "2.9.0-rc17";

  /**
   * Same string as VERSION_NAME; either field gives the version.
   */
  public static final String VERSION = "2.9.0-rc17";
}
