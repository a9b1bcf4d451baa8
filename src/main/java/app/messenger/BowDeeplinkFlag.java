/*
 * Reports availability from one boolean flag, built once per class load with true as its fallback
 * argument and read on every call.
 */
package app.messenger;

public final class BowDeeplinkFlag implements BooleanCondition {
    
    private static final Flag<Boolean> DEEPLINK_FLAG = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement"))
    .booleanFlag("measurement.sdk.collection.retrieve_deeplink_from_bow_2", true);
    
    
    @Override
    public final boolean isAvailable() {
        return DEEPLINK_FLAG.get().booleanValue();
    }
}
