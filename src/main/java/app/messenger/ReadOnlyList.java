/*
 * String list view over a ProtoList that forwards reads, raw access and size to the backing list
 * and rejects addRaw; AbstractList's default set, add and remove also throw. get casts each
 * element to String, so a non-String backing entry fails with ClassCastException there. asReadOnly
 * returns this same view, and the iterators are built over the wrapper rather than the backing
 * list.
 */
package app.messenger;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public final class ReadOnlyList extends AbstractList<String>
        implements ProtoList, RandomAccess {
    final ProtoList backing;

    public ReadOnlyList(final ProtoList backing) {
        this.backing = backing;
    }

    @Override
    public final Object getRaw(final int index) {
        return backing.getRaw(index);
    }

    @Override
    public final void addRaw(final ByteString state) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final List<?> getRawList() {
        return backing.getRawList();
    }

    @Override
    public final String get(final int index) {
        return (String) backing.get(index);
    }

    @Override
    public final Iterator<String> iterator() {
        return new StringSetIterator(this);
    }

    @Override
    public final ListIterator<String> listIterator(final int index) {
        return new ReadOnlyListIterator(this, index);
    }

    @Override
    public final int size() {
        return backing.size();
    }

    @Override
    public final ProtoList asReadOnly() {
        return this;
    }
}
