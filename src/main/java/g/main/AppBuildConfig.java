/*
 * Compile-time constants identifying this application build and its version.
 */
package g.main;

public final class AppBuildConfig {
  /**
   * Fixed to false, so branches guarded by it are skipped.
   */
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.example.webview_impl";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "i18n";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "2.9.0-rc17";
}
