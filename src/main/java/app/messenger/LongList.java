package app.messenger;

public interface LongList extends ValueHolder<Long> {
   void add(long val);

   long getLong(int index);

   LongList slice(int index);
}
