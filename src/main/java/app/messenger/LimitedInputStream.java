/*
 * Wraps a stream and counts down a byte budget. Every read, skip and available is cut to the
 * budget that is left, and end of stream is reported once it reaches zero. mark saves the budget
 * together with the inner stream's mark, and reset restores both, so bytes read again count
 * against the budget again.
 */
package app.messenger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from another stream, then reports its end.
 */
final class LimitedInputStream extends FilterInputStream {
    private long left;
    private long mark = -1;

    LimitedInputStream(InputStream in, long limit) {
        super(in);
        if (in == null) {
            throw new NullPointerException();
        }
        if (limit < 0) {
            throw new IllegalArgumentException("limit must be non-negative");
        }
        this.left = limit;
    }

    @Override
    public int available() throws IOException {
        // For example, 500 bytes available with 20 left gives 20.
        return (int) Math.min(in.available(), left);
    }

    @Override
    public synchronized void mark(int readLimit) {
        in.mark(readLimit);
        mark = left;
    }

    @Override
    public int read() throws IOException {
        if (left == 0) {
            return -1;
        }
        int result = in.read();
        if (result != -1) {
            --left;
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (left == 0) {
            return -1;
        }
        // For example, with 10 bytes left, a read of 100 asks the inner stream for at most 10.
        len = (int) Math.min(len, left);
        int result = in.read(b, off, len);
        if (result != -1) {
            // The inner stream may return fewer bytes than asked; only those are taken off the
            // budget.
            left -= result;
        }
        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (!in.markSupported()) {
            throw new IOException("Mark not supported");
        }
        // mark stays at -1 until mark() has been called.
        if (mark == -1) {
            throw new IOException("Mark not set");
        }
        in.reset();
        left = mark;
    }

    @Override
    public long skip(long n) throws IOException {
        n = Math.min(n, left);
        // The inner stream may skip fewer than n bytes; only the bytes actually skipped reduce the
        // budget.
        long skipped = in.skip(n);
        left -= skipped;
        return skipped;
    }
}
