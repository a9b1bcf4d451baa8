/*
 * Abstract sink that accepts count bytes of data starting at offset.
 */
package app.messenger;

public abstract class ByteWriter {
    public abstract void write(byte[] data, int offset, int count);
}
