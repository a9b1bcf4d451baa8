/*
 * Dismissible backed by a boolean measurement flag built once at class load; isDismissible unboxes
 * its current value.
 */
package app.messenger;

public final class ExperimentReportingFlag implements Dismissible {
    private static final Flag<Boolean> flag = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag("measurement.experiment.enable_experiment_reporting", true);

    @Override
    public final boolean isDismissible() {
        return flag.get().booleanValue();
    }
}
