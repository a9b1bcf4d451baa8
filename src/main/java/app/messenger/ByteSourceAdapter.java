package app.messenger;

final class ByteSourceAdapter implements ByteSource {

    private final FieldState source;

    ByteSourceAdapter(FieldState source) {
        this.source = source;
    }

    @Override
    public final int length() {
        return this.source.length();
    }

    @Override
    public final byte byteAt(int index) {
        return source.byteAt(index);
    }
}
