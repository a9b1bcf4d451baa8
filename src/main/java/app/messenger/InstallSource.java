package app.messenger;

/**
 * Codes are fixed per constant and are what toString returns, so they must stay stable.
 */
public enum InstallSource {

  DEVELOPER(1),
  USER_SIDELOAD(2),
  TEST_DISTRIBUTION(3),
  APP_STORE(4);

  private final int code;

  InstallSource(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  @Override
  public String toString() {
    return Integer.toString(code);
  }

  /**
   * Gets an {@link InstallSource} given the package name of the installer.
   *
   * @param installerPackageName the package name of the installer, or null if there is none.
   * @return the {@link InstallSource} installed from.
   */
  public static InstallSource fromPackageName(String installerPackageName) {
    // Checked before the null test, so this installer maps to TEST_DISTRIBUTION, not APP_STORE.
    if ("io.crash.air".equals(installerPackageName)) {
      return TEST_DISTRIBUTION;
    }
    // Any other non-null installer counts as APP_STORE; USER_SIDELOAD is never returned here.
    if (installerPackageName != null) {
      return APP_STORE;
    }
    return DEVELOPER;
  }
}
