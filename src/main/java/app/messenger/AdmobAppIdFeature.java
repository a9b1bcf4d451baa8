package app.messenger;

/**
 * Reads the flag that controls conditionally omitting the AdMob app ID.
 */
public final class AdmobAppIdFeature implements FeatureToggle {
  /**
   * Built once per class load. The flag defaults to true when no stored value overrides it.
   */
  private static final Flag<Boolean> omitAdmobAppIdFlag = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag(
      "measurement.module.collection.conditionally_omit_admob_app_id", true);

  @Override
  public final boolean isEnabled() {
    // The cast unboxes the Boolean, so a null from the flag would throw here.
    return (boolean) omitAdmobAppIdFlag.get();
  }
}
