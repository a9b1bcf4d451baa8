/*
 * Exposes one remote configuration boolean through the BooleanProvider interface, reading a flag
 * defined under a measurement namespace.
 */
package app.messenger;

public final class AnalyticsUpdateFlag implements BooleanProvider {
    private static final Flag<Boolean> updateWithAnalyticsFixFlag;

    public final boolean getBoolean() {
        return ((Boolean) updateWithAnalyticsFixFlag.get()).booleanValue();
    }

    static {
        // Built once when the class loads, with false as its default; getBoolean unboxes whatever
        // the flag's get returns.
        updateWithAnalyticsFixFlag = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag("measurement.collection.service.update_with_analytics_fix", false);
    }
}
