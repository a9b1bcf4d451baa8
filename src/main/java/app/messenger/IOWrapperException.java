/*
 * An IOException that holds another throwable as its cause, so other failures can be thrown where
 * only IOException is declared.
 */
package app.messenger;

import java.io.IOException;

public class IOWrapperException extends IOException {
    public IOWrapperException(Throwable th) {
        super(th);
    }
}
