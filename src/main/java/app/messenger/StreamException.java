/*
 * An IOException subtype built from a message string alone.
 */
package app.messenger;

import java.io.IOException;

public class StreamException extends IOException {
    public StreamException(String description) {
        super(description);
    }
}
