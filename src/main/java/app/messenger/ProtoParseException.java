/*
 * Protobuf parse error with two ready-made cases from static factories: a length prefix below
 * zero, and input that ends inside a field. Both are InvalidProtocolBufferException, so callers
 * that catch that type catch these too.
 */
package app.messenger;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A protocol message that cannot be read: its declared sizes do not fit the input.
 */
public class ProtoParseException extends InvalidProtocolBufferException {
    public ProtoParseException(String description) {
        super(description);
    }

    static ProtoParseException negativeSize() {
        return new ProtoParseException("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
    }

    static ProtoParseException truncatedMessage() {
        return new ProtoParseException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
    }
}
