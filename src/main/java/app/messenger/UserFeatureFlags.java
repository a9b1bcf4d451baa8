/*
 * Exposes user feature switches through static methods that read a FeatureSet from one static
 * instance. Its source is a UserFeatureSource, wrapped by Providers.ofInstance and then by
 * Providers.memoize.
 */
package app.messenger;

public final class UserFeatureFlags implements Supplier {
    private static UserFeatureFlags instance = new UserFeatureFlags();
    private final Supplier<FeatureSet> source;

    private UserFeatureFlags(Supplier<FeatureSet> source) {
        this.source = Providers.memoize(source);
    }

    public static boolean isEnabled() {
        return ((FeatureSet) instance.get()).isEnabled();
    }

    public static boolean isVerbose() {
        return ((FeatureSet) instance.get()).isVerbose();
    }

    /**
     * Returns the wrapped source's value, which the static methods cast to FeatureSet.
     */
    @Override
    public final Object get() {
        return this.source.get();
    }

    public UserFeatureFlags() {
        this(Providers.ofInstance(new UserFeatureSource()));
    }
}
