/*
 * Iterable that always returns the shared EmptyIterables.EMPTY_ITERATOR, so every loop over it
 * runs zero times.
 */
package app.messenger;

import java.util.Iterator;

/**
 * An iterable over nothing; it hands out the shared empty iterator.
 */
final class EmptyIterable implements Iterable<Object> {
    @Override
    public Iterator<Object> iterator() {
        return EmptyIterables.EMPTY_ITERATOR;
    }
}
