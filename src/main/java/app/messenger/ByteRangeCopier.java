/*
 * Copies length bytes starting at offset into a new array.
 */
package app.messenger;

import java.util.Arrays;

final class ByteRangeCopier implements ByteSlicer {
    @Override
    public final byte[] apply(byte[] bytes, int offset, int length) {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }
}
