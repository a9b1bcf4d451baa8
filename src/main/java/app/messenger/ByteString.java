/*
 * Wraps a byte array as a value with content-based equality and a lazily cached hash. Instances
 * come only from copyFrom or copyFromUtf8, and callers read the bytes through byteAt, copyTo or an
 * input stream rather than getting the array itself.
 */
package app.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

final class ByteString {
    private final byte[] bytes;
    private volatile int hash;

    static {
        new ByteString(new byte[0]);
    }

    private ByteString(byte[] bArr) {
        this.hash = 0;
        this.bytes = bArr;
    }

    /**
     * Copies i2 bytes starting at offset i into a new array, so later changes to bArr do not reach
     * this value. Out-of-range offsets or lengths throw from System.arraycopy.
     */
    public static ByteString copyFrom(byte[] bArr, int i, int i2) {
        byte[] copy = new byte[i2];
        System.arraycopy(bArr, i, copy, 0, i2);
        return new ByteString(copy);
    }

    public int size() {
        return this.bytes.length;
    }

    public byte byteAt(int index) {
        return this.bytes[index];
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ByteString)) {
            return false;
        }
        ByteString byteString = (ByteString) obj;
        int length = this.bytes.length;
        if (length != byteString.bytes.length) {
            return false;
        }
        byte[] bArr = this.bytes;
        byte[] bArr2 = byteString.bytes;
        for (int i = 0; i < length; i++) {
            if (bArr[i] != bArr2[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = this.hash;
        // 0 marks a hash that has not been computed yet
        if (i == 0) {
            byte[] bArr = this.bytes;
            int length = bArr.length;
            int i2 = length;
            // The hash is seeded with the length and folds in each signed byte as h*31+b. For
            // {1,2} the seed is 2, then 2*31+1=63, then 63*31+2=1955.
            for (int index = 0; index < length; index++) {
                i2 = (i2 * 31) + bArr[index];
            }
            // A computed 0 is stored as 1 so the zero check above does not rerun the loop on every
            // call. An empty array therefore hashes to 1.
            i = i2 == 0 ? 1 : i2;
            this.hash = i;
        }
        return i;
    }

    /**
     * Encodes the string as UTF-8. The checked exception is rethrown unchecked because every Java
     * platform must support UTF-8.
     */
    public static ByteString copyFromUtf8(String str) {
        try {
            return new ByteString(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported.", e);
        }
    }

    /**
     * Copies i3 bytes starting at offset i of this value into bArr at offset i2.
     */
    public void copyTo(byte[] bArr, int i, int i2, int i3) {
        System.arraycopy(this.bytes, i, bArr, i2, i3);
    }

    public InputStream newInput() {
        return new ByteArrayInputStream(this.bytes);
    }
}
