/*
 * Reports whether a boolean phenotype flag, defaulting to false, is on; the flag is created once
 * when the class initializes.
 */
package app.messenger;

public final class MeasurementConfig implements FlagSource {
    private static final Flag<Boolean> validateParamNames = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag("measurement.sdk.collection.validate_param_names_alphabetical", false);

    @Override
    public final boolean isEnabled() {
        return validateParamNames.get().booleanValue();
    }
}
