/*
 * Tracks read limits over a slice of a byte array for protobuf-style parsing. pushLimit narrows
 * the readable window, and recomputeBufferSizeAfterLimit hides the bytes past it by shrinking
 * bufferSize.
 */
package app.messenger;

final class ArrayProtoReader extends ProtoReader {
    private int bufferEnd;
    private int bufferSize;
    private int currentLimit;
    private int bufferSizeAfterLimit;
    private int bufferStart;

    ArrayProtoReader(byte[] buf, int off, int len, boolean discardUnknownFields) {
        super();
        currentLimit = Integer.MAX_VALUE;
        bufferSize = (off + len);
        bufferEnd = off;
        bufferStart = bufferEnd;
    }

    /**
     * Returns the previous limit so the caller can restore it later. On a fresh reader
     * getBytesUntilLimit gives 0, so pushLimit(10) sets the limit to 10 and returns
     * Integer.MAX_VALUE; a new limit past the current one throws.
     */
    public final int pushLimit(int byteLimit) throws ProtoParseException {
        if (byteLimit < 0) {
            throw ProtoParseException.negativeSize();
        }
        int bytesUntilLimit = byteLimit + getBytesUntilLimit();
        int oldLimit = currentLimit;
        if (bytesUntilLimit > oldLimit) {
            throw ProtoParseException.truncatedMessage();
        }
        currentLimit = bytesUntilLimit;
        recomputeBufferSizeAfterLimit();
        return oldLimit;
    }

    public final int getBytesUntilLimit() {
        return bufferEnd - bufferStart;
    }

    /**
     * With off 0, len 100 and limit 10, the bytes hidden earlier are first added back, then 90 are
     * hidden again, leaving bufferSize at 10.
     */
    private final void recomputeBufferSizeAfterLimit() {
        int end = bufferSize + bufferSizeAfterLimit;
        bufferSize = end;
        int bufferLength = end - bufferStart;
        int limit = currentLimit;
        if (bufferLength > limit) {
            bufferSizeAfterLimit = bufferLength - limit;
            bufferSize = end - bufferSizeAfterLimit;
            return;
        }
        bufferSizeAfterLimit = 0;
    }
}
