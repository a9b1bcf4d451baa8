/*
 * Validatable backed by a boolean measurement flag built once at class load; isValid unboxes the
 * flag's current value.
 */
package app.messenger;

public final class AudienceFilterFlag implements Validatable {
    private static final Flag<Boolean> flag = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag("measurement.service.audience.fix_skip_audience_with_failed_filters", true);

    @Override
    public final boolean isValid() {
        return flag.get().booleanValue();
    }
}
