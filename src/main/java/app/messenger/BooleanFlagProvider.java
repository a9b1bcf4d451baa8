/*
 * Supplies a BooleanFlagSource, created from a SchedulerCleanupFlag and wrapped by
 * Providers.memoize, and exposes its isCleanupOnExit answer through the static getValue, which
 * reads one shared instance.
 */
package app.messenger;

public final class BooleanFlagProvider implements Supplier {

  private static BooleanFlagProvider instance = new BooleanFlagProvider();

  private final Supplier<BooleanFlagSource> provider;

  public BooleanFlagProvider() {
    this(Providers.memoize(new SchedulerCleanupFlag()));
  }

  private BooleanFlagProvider(Supplier<BooleanFlagSource> supplier) {
    this.provider = Providers.memoize(supplier);
  }

  public static boolean getValue() {
    return ((BooleanFlagSource) instance.get()).isCleanupOnExit();
  }

  @Override
  public final Object get() {
    return (BooleanFlagSource) provider.get();
  }
}
