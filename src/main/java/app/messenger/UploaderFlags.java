/*
 * Declares one boolean query, isUploader, whose answer each implementing class decides.
 */
package app.messenger;

/**
 * Whether the uploader role check is turned off.
 */
public interface UploaderFlags {
    boolean isUploader();
}
