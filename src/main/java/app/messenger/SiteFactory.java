/*
 * Implements Site by answering isEnabled with the isUploader result of its own
 * MeasurementUploadFlag.
 */
package app.messenger;

/**
 * Reads the uploader flag.
 */
final class SiteFactory implements Site {
    private final MeasurementUploadFlag flag = new MeasurementUploadFlag();

    @Override
    public boolean isEnabled() {
        return flag.isUploader();
    }
}
