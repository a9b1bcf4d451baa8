package app.messenger;

import java.util.ListIterator;

/**
 * List iterator over a ReadOnlyList's backing strings; every change through it is refused.
 */
final class ReadOnlyListIterator implements ListIterator<String> {
    private final ListIterator<?> delegate;

    ReadOnlyListIterator(ReadOnlyList list, int index) {
        this.delegate = list.backing.listIterator(index);
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public String next() {
        return (String) delegate.next();
    }

    @Override
    public boolean hasPrevious() {
        return delegate.hasPrevious();
    }

    @Override
    public String previous() {
        return (String) delegate.previous();
    }

    @Override
    public int nextIndex() {
        return delegate.nextIndex();
    }

    @Override
    public int previousIndex() {
        return delegate.previousIndex();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(String s) {
        throw new UnsupportedOperationException();
    }
}
