/*
 * Serves a FlagValue from one static instance whose delegate is wrapped by Providers.memoize, both
 * in the public constructor and again in the private one.
 */
package app.messenger;

public final class CachedFlagSupplier implements Supplier {
    private final Supplier<FlagValue> delegate;
    private static CachedFlagSupplier instance = new CachedFlagSupplier();
    public CachedFlagSupplier() {
        this(Providers.memoize(new FlagValueSupplier()));
    }

    private CachedFlagSupplier(Supplier<FlagValue> delegate) {
        this.delegate = Providers.memoize(delegate);
    }

    /**
     * Always reads through the shared static instance, never through a new supplier.
     */
    public static boolean getBooleanValue() {
        return ((FlagValue) instance.get()).isEnabled();
    }

    @Override
    public final Object get() {
        return (FlagValue) this.delegate.get();
    }
}
