/*
 * Returns the current value of a boolean flag for the measurement package, registered with true as
 * its default value.
 */
package app.messenger;

public final class MeasurementUploadFlag implements UploaderFlags {
  private static final Flag<Boolean> DISABLE_IS_UPLOADER = new FlagFactory(PhenotypeUris.getPhenotypeUri("com.google.android.gms.measurement")).booleanFlag("measurement.upload.disable_is_uploader", true);

  @Override public final boolean isUploader() {
    return DISABLE_IS_UPLOADER.get().booleanValue();
  }
}
