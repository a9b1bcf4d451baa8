/*
 * A one-method contract that exposes a body part's MIME type as a string.
 */
package app.messenger;

/**
 * Describes the content of a body part by its MIME type, e.g. "image/jpeg".
 */
public interface MimeDescriptor {
    String getType();
}
