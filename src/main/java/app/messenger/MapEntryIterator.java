/*
 * Walks the entries of a MapHolder, first its smallEntries list by position and then its overflow
 * map. Index tracks the position in smallEntries and keeps rising while overflow entries are read.
 * The overflow iterator is only created when it is first needed. remove checks that the holder is
 * mutable, then removes either through holder.removeAt or through the overflow iterator.
 */
package app.messenger;

import java.util.Iterator;
import java.util.Map;

/**
 * Iterates first over holder.smallEntries by position, then over holder.overflow's entries.
 */
final class MapEntryIterator implements Iterator {
    private Iterator entryIterator;
    private final MapHolder holder;
    private int index;
    private boolean nextCalled;

    MapEntryIterator(MapHolder holder) {
        this.holder = holder;
        // Starting at -1 makes the first call to next read position 0.
        this.index = -1;
    }

    private final Iterator getEntryIterator() {
        if (this.entryIterator == null) {
            this.entryIterator = this.holder.overflow.entrySet().iterator();
        }
        return this.entryIterator;
    }

    @Override
    public final boolean hasNext() {
        // Checking overflow.isEmpty first keeps an empty overflow from creating an iterator.
        return this.index + 1 < this.holder.smallEntries.size() || (!this.holder.overflow.isEmpty() && getEntryIterator().hasNext());
    }

    @Override
    public final Object next() {
        this.nextCalled = true;
        int i = this.index + 1;
        this.index = i;
        return i < this.holder.smallEntries.size() ? (Map.Entry) this.holder.smallEntries.get(this.index) : (Map.Entry) getEntryIterator().next();
    }

    @Override
    public final void remove() {
        if (this.nextCalled) {
            // Clearing the flag makes a second remove without a new next throw.
            this.nextCalled = false;
            this.holder.checkMutable();
            if (this.index < this.holder.smallEntries.size()) {
                MapHolder mapHolder = this.holder;
                int i = this.index;
                // Steps index back by one so that the following next reads position i again.
                this.index = i - 1;
                mapHolder.removeAt(i);
                return;
            }
            getEntryIterator().remove();
            return;
        }
        throw new IllegalStateException("remove() was called before next()");
    }
}
