/*
 * IOException that carries any throwable as its cause.
 */
package app.messenger;

import java.io.IOException;

public class WrappedIOException extends IOException {

	public WrappedIOException(Throwable e) {
		super(e);
	}
}
