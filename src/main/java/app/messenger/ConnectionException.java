/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package app.messenger;

/**
 * The messenger server could not be reached, or the connection to it failed.
 */
public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
