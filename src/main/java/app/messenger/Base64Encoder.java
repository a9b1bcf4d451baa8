/*
 * Encodes a byte array as Base64 text. Each full 3-byte group becomes four characters looked up in
 * a 64-entry table. A trailing one or two bytes are padded out to a full four-character group.
 */
package app.messenger;

import java.io.UnsupportedEncodingException;

final class Base64Encoder {
  private static final byte[] ALPHABET = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
          81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108,
          109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54,
          55, 56, 57, 43, 47};

  public static String encode(byte[] bArr) {
    return encodeWithAlphabet(bArr, ALPHABET);
  }

  private static String encodeWithAlphabet(byte[] bArr, byte[] bArr2) {
    // The output length rounds up to whole 4-character groups, so 4 input bytes give ((4+2)/3)*4 =
    // 8 and empty input gives an empty string.
    byte[] bArr3 = new byte[(((bArr.length + 2) / 3) * 4)];
    int length = bArr.length - (bArr.length % 3);
    int i2 = 0;
    int i3 = 0;
    while (i2 < length) {
      int i4 = i3 + 1;
      bArr3[i3] = bArr2[((bArr[i2] & 0xff) >> 2)];
      int i5 = i4 + 1;
      bArr3[i4] = bArr2[(((bArr[i2] & 3) << 4) | ((bArr[i2 + 1] & 0xff) >> 4))];
      i3 = i5 + 1;
      bArr3[i5] = bArr2[(((bArr[i2 + 1] & 15) << 2) | ((bArr[i2 + 2] & 0xff) >> 6))];
      bArr3[i3] = bArr2[(bArr[i2 + 2] & 63)];
      i2 += 3;
      i3++;
    }
    // One leftover byte yields two table characters plus two padding bytes (61). Two leftover
    // bytes yield three table characters plus one padding byte.
    switch (bArr.length % 3) {
      case 1:
        int i6 = i3 + 1;
        bArr3[i3] = bArr2[((bArr[i2] & 0xff) >> 2)];
        bArr3[i6] = bArr2[((bArr[i2] & 3) << 4)];
        i6++;
        bArr3[i6] = 61;
        bArr3[i6 + 1] = 61;
        break;
      case 2:
        int i7 = i3 + 1;
        bArr3[i3] = bArr2[((bArr[i2] & 0xff) >> 2)];
        bArr3[i7] = bArr2[(((bArr[i2] & 3) << 4) | ((bArr[i2 + 1] & 0xff) >> 4))];
        bArr3[i7 + 1] = bArr2[((bArr[i2 + 1] & 15) << 2)];
        bArr3[i7 + 2] = 61;
        break;
    }
    try {
      // Table entries and padding are ASCII bytes, so each maps to one char. US-ASCII is a charset
      // every Java platform must support.
      return new String(bArr3, "US-ASCII");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }
}
