/*
 * Static helpers for input streams: closing quietly, wrapping a stream with a size cap, and
 * reading a whole stream into one byte array. toByteArray fills a deque of growing buffers, then
 * hands them to concatData, which joins the first i bytes into one array. The private constructor
 * keeps the class from being instantiated.
 */
package app.messenger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StreamUtils {

	private static final Logger logger = Logger.getLogger(StreamUtils.class.getName());
	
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
			logger.logp(Level.WARNING, "com.google.common.io.Closeables", "close", "IOException thrown while closing Closeable.", e);
		}
	}


    /**
     * Takes arrays off the front of the deque until i bytes are copied; min trims the last array
     * used, which may be only partly filled. The deque must hold at least i bytes, or removeFirst
     * throws.
     */
    private static byte[] concatData(Deque<byte[]> deque, int i) {
        byte[] bArr = new byte[i];
        int i2 = i;
        while (i2 > 0) {
            byte[] bArr2 = (byte[]) deque.removeFirst();
            int min = Math.min(i2, bArr2.length);
            System.arraycopy(bArr2, 0, bArr, i - i2, min);
            i2 -= min;
        }
        return bArr;
    }

    // The length argument is ignored; the stream is always capped at 1048577 bytes.
    public static InputStream limitStream(InputStream inputStream, long j) {
        return new LimitedInputStream(inputStream, 1048577L);
    }

    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        NullChecks.checkNotNull(inputStream);
        // Buffers start at 8192 bytes and are doubled through MathUtils.saturatedMultiply, so the
        // running totals go 8192, 24576, 57344.
        int saturatedMultiply = 8192;
        Deque deque = new ArrayDeque(20);
        int i = 0;
        // 2147483639 is the total cap; each new buffer is clipped so that the sum never exceeds
        // it.
        while (2147483639 - i > 0) {
            byte[] bArr = new byte[Math.min(saturatedMultiply, 2147483639 - i)];
            deque.add(bArr);
            int i2 = 0;
            while (i2 < bArr.length) {
                int read = inputStream.read(bArr, i2, bArr.length - i2);
                // At end of stream only the i bytes actually read are kept; unused space in the
                // last buffer is dropped.
                if (read == -1) {
                    byte[] bArr2 = concatData(deque, i);
                    return bArr2;
                }
                i2 += read;
                i += read;
            }
            saturatedMultiply = MathUtils.saturatedMultiply(saturatedMultiply, 2);
        }
        // Reached only once exactly 2147483639 bytes have been read; one more byte means the data
        // cannot fit, so it throws instead of truncating.
        if (inputStream.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        byte[] bArr3 = concatData(deque, 2147483639);
        return bArr3;
    }

    static {
        new NullStream();
    }
}
