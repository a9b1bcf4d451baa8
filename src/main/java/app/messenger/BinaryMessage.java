/*
 * Wraps a slice of a byte array as an XmlMessage so it can travel in the same send queue as XML
 * packets. The array is kept by reference and not copied, so changes made to it before sending
 * change what goes out.
 */
package app.messenger;

/**
 * Raw bytes queued with the packets of a session (file data): the sender writes the given range
 * of the array as it is, with no XML, length prefix or encryption.
 */
public class BinaryMessage extends XmlMessage {
    private final byte[] data;
    private final int offset;
    private final int length;

    public BinaryMessage(byte[] data) {
        // data must not be null; the range is the whole array.
        this(data, 0, data.length);
    }

    public BinaryMessage(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /** Binary data has no XML form. */
    @Override
    public String toXmlBody() {
        return "";
    }
}
