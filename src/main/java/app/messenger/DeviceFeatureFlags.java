/*
 * Exposes device feature switches through static methods that read a DeviceFeatureSet from one
 * static instance. Its source is a DeviceFeatureSource, wrapped first by Providers.ofInstance and
 * then by Providers.memoize.
 */
package app.messenger;

public final class DeviceFeatureFlags implements Supplier {
    private static DeviceFeatureFlags instance = new DeviceFeatureFlags();
    private final Supplier<DeviceFeatureSet> source;

    private DeviceFeatureFlags(Supplier<DeviceFeatureSet> source2) {
        this.source = Providers.memoize(source2);
    }

    public static boolean isEnabled() {
        return ((DeviceFeatureSet) instance.get()).isEnabled();
    }

    public static boolean isVerbose() {
        return ((DeviceFeatureSet) instance.get()).isVerbose();
    }

    /**
     * Returns the wrapped source's value, which the static methods cast to DeviceFeatureSet.
     */
    @Override
    public final Object get() {
        return this.source.get();
    }

    public DeviceFeatureFlags() {
        this(Providers.ofInstance(new DeviceFeatureSource()));
    }
}
