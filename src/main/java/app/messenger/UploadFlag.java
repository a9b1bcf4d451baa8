/*
 * A single-method interface that answers whether one upload is switched on.
 */
package app.messenger;

/**
 * Whether the device set id is uploaded.
 */
public interface UploadFlag {
    boolean isUploadDsidEnabled();
}
