/*
 * Extends the protobuf Long list with primitive long add and get, plus slice.
 */
package app.messenger;

public interface LongList extends com.google.protobuf.Internal.ProtobufList<Long> {
   void add(long val);

   long getLong(int index);

   LongList slice(int index);
}
