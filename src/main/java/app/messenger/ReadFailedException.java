package app.messenger;

import java.io.IOException;

/**
 * Stored listings could not be read back (a broken or foreign file).
 */
public class ReadFailedException extends IOException {
    public ReadFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
