/*
 * Wraps a JPEG-style byte stream and splices a fixed block of header bytes, followed by one
 * orientation byte, in right after the first two bytes of the source. The rest of the source then
 * follows unchanged. A running count of bytes delivered decides, on every read, whether bytes come
 * from the source, the fixed table or the orientation field.
 */
package app.messenger;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ExifOrientationStream extends FilterInputStream {
    private static final byte[] exifHeader = new byte[]{(byte) -1, (byte) -31, (byte) 0, (byte) 28, (byte) 69, (byte) 120, (byte) 105, (byte) 102, (byte) 0, (byte) 0, (byte) 77, (byte) 77, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 8, (byte) 0, (byte) 1, (byte) 1, (byte) 18, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0};
    private static final int headerLength = exifHeader.length;
    /**
     * With the 29-byte table, output positions 0 and 1 come from the source, 2 to 30 come from the
     * table, 31 is the orientation, and 32 onward is the source again.
     */
    private static final int orientationIndex = (headerLength + 2);
    private final byte orientation;
    private int bytesRead;

    public ExifOrientationStream(InputStream in, int orientation) {
        super(in);
        // Only values from -1 to 8 are accepted, so the narrowing cast below cannot wrap.
        if (orientation < -1 || orientation > 8) {
            throw new IllegalArgumentException("Cannot add invalid orientation: " + orientation);
        }
        this.orientation = (byte) orientation;
    }

    @Override
    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        int result;
        if (this.bytesRead < 2 || this.bytesRead > orientationIndex) {
            result = super.read();
        } else if (this.bytesRead == orientationIndex) {
            result = this.orientation;
        } else {
            result = exifHeader[this.bytesRead - 2] & 255;
        }
        // End of stream leaves the count alone, so later calls still see the same position.
        if (result != -1) {
            this.bytesRead++;
        }
        return result;
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long toSkip = super.skip(byteCount);
        if (toSkip > 0) {
            // The count moves past skipped bytes, so a skip taken from the start can jump over the
            // inserted block.
            this.bytesRead = (int) (((long) this.bytesRead) + toSkip);
        }
        return toSkip;
    }

    /**
     * Each call returns bytes from only one region. For example, with length 100 from the start,
     * calls return 2 source bytes, then 29 table bytes, then 1 orientation byte, then ordinary
     * source reads.
     */
    @Override
    public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
        int numBytesRead;
        if (this.bytesRead > orientationIndex) {
            numBytesRead = super.read(buffer, offset, length);
        } else if (this.bytesRead == orientationIndex) {
            buffer[offset] = this.orientation;
            numBytesRead = 1;
        } else if (this.bytesRead < 2) {
            numBytesRead = super.read(buffer, offset, 2 - this.bytesRead);
        } else {
            numBytesRead = Math.min(orientationIndex - this.bytesRead, length);
            System.arraycopy(exifHeader, this.bytesRead - 2, buffer, offset, numBytesRead);
        }
        if (numBytesRead > 0) {
            this.bytesRead += numBytesRead;
        }
        return numBytesRead;
    }
}
