/*
 * Holds an immutable name/value header pair as UTF-8 ByteStrings, with constants for the
 * colon-prefixed pseudo-header names; equality and hashing use both byte strings.
 */
package app.messenger;

import java.util.Locale;

import okio.ByteString;

public final class Header2 {
  public static final ByteString PSEUDO_PREFIX = ByteString.encodeUtf8(":");
  public static final ByteString RESPONSE_STATUS  = ByteString.encodeUtf8(":status");
  public static final ByteString REQUEST_METHOD  = ByteString.encodeUtf8(":method");
  public static final ByteString REQUEST_PATH  = ByteString.encodeUtf8(":path");
  public static final ByteString REQUEST_SCHEME  = ByteString.encodeUtf8(":scheme");
  public static final ByteString REQUEST_AUTHORITY  = ByteString.encodeUtf8(":authority");
  public final ByteString name;
  public final ByteString value;
  /**
   * Counts name and value bytes plus a fixed 32; e.g. ":path" (5 bytes) with value "/" (1 byte)
   * gives 38.
   */
  final int size;
  interface Listener {
    void onReceive(HeaderBlock message);
  }
  /**
   * The String forms encode their arguments as UTF-8 and delegate to the ByteString constructor,
   * which computes size.
   */
  public Header2(String name, String value) {
    this(ByteString.encodeUtf8(name), ByteString.encodeUtf8(value));
  }

  public Header2(ByteString name, String value) {
    this(name, ByteString.encodeUtf8(value));
  }

  public Header2(ByteString name, ByteString value) {
    this.name = name;
    this.value = value;
    this.size = 32 + name.size() + value.size();
  }

  @Override public boolean equals(Object other) {
    if (other instanceof Header2) {
      Header2 that = (Header2) other;
      return this.name.equals(that.name)
          && this.value.equals(that.value);
    }
    return false;
  }

  /**
   * Combines name and value the same way equals compares them, so equal headers hash alike.
   */
  @Override public int hashCode() {
    int result = 17;
    result = 31 * result + name.hashCode();
    result = 31 * result + value.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Locale.US keeps the output independent of the device locale.
    return String.format(Locale.US, "%s: %s", name.utf8(), value.utf8());
  }
}
