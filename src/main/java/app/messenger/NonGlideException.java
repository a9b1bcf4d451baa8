/*
 * Unchecked wrapper that keeps a thrown cause under a fixed message.
 */
package app.messenger;

final class NonGlideException extends RuntimeException {
    NonGlideException(Throwable cause) {
        super("Unexpected exception thrown by non-Glide code", cause);
    }
}
