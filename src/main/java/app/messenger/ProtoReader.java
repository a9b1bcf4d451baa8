package app.messenger;

public abstract class ProtoReader {
    ProtoReader() {

    }

    /**
     * The streaming argument is not used; reading starts at off and is limited to len.
     */
    static ProtoReader parseFrom(final byte[] buf, final int off, final int len, final boolean streaming) {
        ArrayProtoReader result;

        result = new ArrayProtoReader(buf, off, len, false);
        try {
            result.pushLimit(len);
        } catch (final com.google.protobuf.InvalidProtocolBufferException ex) {
            // A limit error becomes an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }

        return result;
    }

    public static int decodeZigZag32(int n) {
        // Undoes zigzag encoding. For example, 3 decodes to -2 and 4 decodes to 2.
        return -(n & 1) ^ n >>> 1;
    }

    public static long decodeZigZag64(long n) {
        return -(n & 1L) ^ n >>> 1;
    }
}
