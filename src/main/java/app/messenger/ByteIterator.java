/*
 * Iterator over bytes whose nextByte returns a primitive byte instead of a boxed Byte.
 */
package app.messenger;

import java.util.Iterator;

public interface ByteIterator extends Iterator<Byte> {
  byte nextByte();
}
