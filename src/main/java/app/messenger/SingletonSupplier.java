package app.messenger;

/**
 * Holds a shared supplier of the <code>FeatureToggle</code> implementation.
 */
public final class SingletonSupplier implements Supplier {

    private final Supplier<FeatureToggle> supplier;
    /**
     * Created eagerly when the class loads; isFeatureEnabled always reads this instance.
     */
    private static SingletonSupplier instance = new SingletonSupplier();

    /**
     * @param supplier Supplier of the FeatureToggle implementation
     */
    private SingletonSupplier(final Supplier<FeatureToggle> supplier) {
        this.supplier = Providers.memoize(supplier);
    }

    /**
     * @return Whether the feature has been enabled.
     */
    public static boolean isFeatureEnabled() {
        // The cast is needed because get returns Object through the raw Supplier.
        return ((FeatureToggle) instance.get()).isEnabled();
    }

    @Override
    public final Object get() {
        return supplier.get();
    }

    public SingletonSupplier() {
        this(Providers.ofInstance(new AdmobAppIdFeature()));
    }
}
