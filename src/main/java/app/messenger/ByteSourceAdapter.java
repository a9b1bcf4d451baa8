/*
 * Presents a ByteString as a ByteSource, answering length with its size and each byte read
 * directly from the wrapped instance.
 */
package app.messenger;

final class ByteSourceAdapter implements ByteSource {

    private final ByteString source;

    ByteSourceAdapter(ByteString source) {
        this.source = source;
    }

    @Override
    public final int length() {
        return this.source.size();
    }

    @Override
    public final byte byteAt(int index) {
        return source.byteAt(index);
    }
}
