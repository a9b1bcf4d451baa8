package app.messenger;

import java.io.IOException;

import okio.Buffer;
import okio.ByteString;
import okio.Source;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

/**
 * Sink that is also a WritableByteChannel; writes return this sink so calls can be chained, and
 * buffer() exposes the underlying okio Buffer.
 */
public interface ByteSink2 extends okio.Sink, WritableByteChannel {
    Buffer buffer();

    ByteSink2 write(byte[] source);

    ByteSink2 write(byte[] source, int offset, int byteCount);

    long writeAll(Source source);

    ByteSink2 writeUtf8(String string);

    ByteSink2 writeByte(int b);

    ByteSink2 writeShort(int s);

    ByteSink2 writeInt(int i);

    ByteSink2 writeDecimalLong(long v);

    ByteSink2 writeHexadecimalUnsignedLong(long v);

    ByteSink2 writeByteString(ByteString byteString);

    /**
     * Pushes buffered bytes on toward the underlying target; writes made before it may not have
     * reached it yet.
     */
    ByteSink2 emit();

    OutputStream outputStream();

    @Override
    void flush() throws IOException;
}
