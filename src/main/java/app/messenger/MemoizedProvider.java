/*
 * Supplies FeatureFlags from a DefaultFlagSource wrapped in Providers.memoize; a shared static
 * instance answers isFeatureEnabled.
 */
package app.messenger;

public final class MemoizedProvider implements Supplier<FeatureFlags> {
    private static MemoizedProvider instance = new MemoizedProvider();
    private final Supplier<FeatureFlags> provider;

    public MemoizedProvider() {
        this(Providers.ofInstance(new DefaultFlagSource()));
    }

    private MemoizedProvider(Supplier<FeatureFlags> supplier) {
        this.provider = Providers.memoize(supplier);
    }

    public static boolean isFeatureEnabled() {
        return instance.get().isEnabled();
    }

    @Override
    public FeatureFlags get() {
        return this.provider.get();
    }
}
