/*
 * Reports a state source that is always active and counts as disabled only while a boolean flag is
 * on; the flag comes from a flag factory for a measurement phenotype URI and defaults to false.
 */
package app.messenger;

public final class FirebaseInstanceIdFlags implements StateSource {
    private static final Flag<Boolean> disableInstanceIdFlag =
        new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement"))
            .booleanFlag("measurement.integration.disable_firebase_instance_id", false);

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final boolean isDisabled() {
        return disableInstanceIdFlag.get().booleanValue();
    }
}
