package app.messenger;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for working with streams
 * 
 */
public final class StreamUtils {

	private static final Logger logger = Logger.getLogger(StreamUtils.class.getName());
	
	/**
	 * Only static methods, so no instances are made.
	 */
	private StreamUtils() {
	}

	/**
	 * Closes the given stream, logging instead of throwing any {@code IOException}.
	 *
	 * @param closeable the stream to close, or null, in which case this method does nothing
	 */
	public static void closeQuietly(InputStream closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {			
			// The failure is logged and swallowed, so callers keep going even if the close fails.
			logger.logp(Level.WARNING, "com.google.common.io.Closeables", "close", "IOException thrown while closing Closeable.", e);	          	             		
		}
	}
}
