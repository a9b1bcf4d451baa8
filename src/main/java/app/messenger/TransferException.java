/*
 * A ConnectionException subtype with a message constructor and a message-plus-cause constructor,
 * so failures to open a session can be caught separately.
 */
package app.messenger;

/**
 * A session (a messenger or a file transfer connection) could not be opened.
 */
public class TransferException extends ConnectionException {
    public TransferException(String message) {
        super(message);
    }

    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
