/*
 * Exposes one boolean measurement flag, created once from the measurement phenotype URI with a
 * default of true, through isUploadDsidEnabled.
 */
package app.messenger;

public final class DsidUploadFlag implements UploadFlag {

    private static final Flag<Boolean> DSID_ENABLED_FLAG;

    static {
        FlagFactory factory = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement"));
        DSID_ENABLED_FLAG = factory.booleanFlag("measurement.upload_dsid_enabled", true);
        factory.longFlag("measurement.id.upload_dsid_enabled", 0L);
    }

    @Override
    public final boolean isUploadDsidEnabled() {
        return DSID_ENABLED_FLAG.get().booleanValue();
    }
}
