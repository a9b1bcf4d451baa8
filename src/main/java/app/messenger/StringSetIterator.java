/*
 * Read-only iterator over a ReadOnlyList's backing string collection: hasNext and next forward to
 * that collection's iterator, and remove always throws UnsupportedOperationException.
 */
package app.messenger;

import java.util.Iterator;

final class StringSetIterator implements Iterator {
    private final ReadOnlyList list;
    private Iterator<String> delegate;

    StringSetIterator(ReadOnlyList list) {
        this.list = list;
        this.delegate = this.list.backing.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public final Object next() {
        return this.delegate.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
