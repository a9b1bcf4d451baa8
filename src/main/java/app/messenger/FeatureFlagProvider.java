/*
 * Exposes the enabled and supported answers of a FeatureFlagSource through static methods that
 * read one shared provider instance, whose source is a DefaultFeatureFlagSource wrapped by
 * Providers.memoize.
 */
package app.messenger;

public final class FeatureFlagProvider implements Supplier {

  private static FeatureFlagProvider instance = new FeatureFlagProvider();

  private final Supplier<FeatureFlagSource> provider;

  public FeatureFlagProvider() {
    this(Providers.memoize(new DefaultFeatureFlagSource()));
  }

  private FeatureFlagProvider(Supplier<FeatureFlagSource> supplier) {
    this.provider = Providers.memoize(supplier);
  }

  public static boolean isEnabled() {
    return ((FeatureFlagSource) instance.get()).isEnabled();
  }

  public static boolean isSupported() {
    return ((FeatureFlagSource) instance.get()).isSupported();
  }

  @Override
  public final Object get() {
    return (FeatureFlagSource) provider.get();
  }
}
