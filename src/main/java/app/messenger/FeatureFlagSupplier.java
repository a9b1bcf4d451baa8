/*
 * Lazily supplied feature flag: a shared static instance wraps a MeasurementConfig with
 * Providers.ofInstance and Providers.memoize, and isFeatureEnabled casts get() to FlagSource and
 * asks isEnabled.
 */
package app.messenger;

public final class FeatureFlagSupplier implements Supplier {

  private static FeatureFlagSupplier instance = new FeatureFlagSupplier();

  private final Supplier<FlagSource> provider;

  private FeatureFlagSupplier(Supplier<FlagSource> extSupplier) {
    provider = Providers.memoize(extSupplier);
  }

  public FeatureFlagSupplier() {
    this(Providers.ofInstance(new MeasurementConfig()));
  }

  public static boolean isFeatureEnabled() {
    return ((FlagSource) instance.get()).isEnabled();
  }

  @Override
  public final Object get() {
    return provider.get();
  }
}
