/*
 * Exposes a ProvidedValue through a supplier wrapped by Providers.memoize. The static instance
 * backs isEnabled, which casts the supplied value to ProvidedValue, while get just delegates to
 * the wrapped supplier.
 */
package app.messenger;

public final class ProviderHolder implements Supplier {

  private final Supplier<ProvidedValue> provider;

  private static ProviderHolder instance = new ProviderHolder();

  private ProviderHolder(Supplier<ProvidedValue> supplier) {
    this.provider = Providers.memoize(supplier);
  }

  public ProviderHolder() {
    this(Providers.memoize(new ProvidedValueSupplier()));
  }

  /**
   * Returns whether the shared provided value is enabled.
   */
  public static boolean isEnabled() {
    return ((ProvidedValue) instance.get()).isEnabled();
  }

  @Override
  public final Object get() {
    return this.provider.get();
  }
}
