/*
 * Copies length bytes of data, starting at offset, into a new array.
 */
package app.messenger;

final class ByteArrayCopier implements ByteSlicer {
  @Override
  public final byte[] apply(byte[] data, int offset, int length) {
    final byte[] bytes = new byte[length];
    System.arraycopy(data, offset, bytes, 0, length);
    return bytes;
  }
}
