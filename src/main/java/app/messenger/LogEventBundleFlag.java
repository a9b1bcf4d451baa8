/*
 * Exposes one boolean measurement collection flag, built once from the measurement phenotype URI
 * with a default of true.
 */
package app.messenger;

public final class LogEventBundleFlag implements FlagProvider {
    private static final Flag<Boolean> LOG_EVENT_BUNDLE_FLAG = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag("measurement.collection.log_event_and_bundle_v2", true);

    @Override
    public final boolean isEnabled() {
        return LOG_EVENT_BUNDLE_FLAG.get().booleanValue();
    }
}
