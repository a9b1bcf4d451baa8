/*
 * Holds one shared instance that supplies a BooleanCondition built from BowDeeplinkFlag and
 * wrapped by Providers.doubleCheck. isAvailable fetches that condition through get and returns its
 * isAvailable result.
 */
package app.messenger;

public final class FeatureFlagHolder implements Supplier {
    private static FeatureFlagHolder INSTANCE = new FeatureFlagHolder();
    private final Supplier<BooleanCondition> provider;

    private FeatureFlagHolder(Supplier<BooleanCondition> supplier) {
        this.provider = Providers.doubleCheck(supplier);
    }

    public static boolean isAvailable() {
        return ((BooleanCondition) INSTANCE.get()).isAvailable();
    }

    @Override
    public final Object get() {
        return (BooleanCondition) this.provider.get();
    }

    public FeatureFlagHolder() {
        this(Providers.doubleCheck(new BowDeeplinkFlag()));
    }
}
