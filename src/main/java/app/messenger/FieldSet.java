/*
 * Holds field values keyed by SortableItem descriptors in a MapHolder, together with an
 * immutability flag and a lazy flag that wraps iteration in LazyEntryIterator. A shared empty
 * instance, frozen when built, serves as the default. isInitialized, getSerializedSize, clone and
 * mergeFrom first look at the array entries and then at the overflow entries. With no stored
 * fields they return true, return zero, return an empty copy or do nothing.
 */
package app.messenger;

import java.util.Iterator;
import java.util.Map;

// Any stored field makes the per-field operations below end in a NullPointerException.
final class FieldSet<T extends SortableItem<T>> {
    /**
     * Raw-typed so that getEmptyInstance can return this one object for every T. It is built with
     * a zero-capacity map and frozen at once.
     */
    private static final FieldSet emptyInstance = new FieldSet(true);

    final MapHolder<T, Object> fields;
    private boolean immutable;
    private boolean lazy;

    private FieldSet() {
        // Only clone uses this constructor, and the set it builds stays mutable.
        fields = MapHolder.create(16);
    }

    public static <T extends SortableItem<T>> FieldSet<T> getEmptyInstance() {
        return emptyInstance;
    }

    public final boolean isImmutable() {
        return this.immutable;
    }

    final Iterator<Map.Entry<T, Object>> overflowIterator() {
        // With lazy set, each entry is wrapped by LazyEntryIterator; otherwise the entry view's
        // own iterator is returned, and the raw cast bridges the two iterator types.
        return (Iterator)(this.lazy?new LazyEntryIterator(this.fields.getEntryView().iterator()):this.fields.getEntryView().iterator());
    }

    public final void makeImmutable() {
        // The map is frozen only on the first call, so later calls, such as the second one made
        // while building the empty instance, do nothing.
        if(!this.immutable) {
            this.fields.makeImmutable();
            this.immutable = true;
        }
    }

    private FieldSet(boolean isImmutable) {
        // The map-taking constructor already freezes the set, so the makeImmutable call below
        // finds the flag set and returns.
        this(MapHolder.create(0));
        this.makeImmutable();
    }

    public final Iterator<Map.Entry<T, Object>> entryIterator() {
        return (Iterator)(this.lazy?new LazyEntryIterator(this.fields.entrySet().iterator()):this.fields.entrySet().iterator());
    }

    private static <T extends SortableItem<T>> boolean checkEntry(final Map.Entry<T, Object> entry) {
        entry.getKey().getParent();
        throw null;
    }

    private static int computeEntrySize(Map.Entry entry) {
        SortableItem fieldDescriptor = (SortableItem) entry.getKey();
        entry.getValue();
        fieldDescriptor.getParent();
        throw null;
    }

    public static int computeElementSize(final SortableItem<?> type, final Object value) {
        type.getTag();
        throw null;
    }

    public final boolean isInitialized() {
        if(this.fields.getArrayEntryCount() > 0) {
            checkEntry(this.fields.getArrayEntryAt(0));
            throw null;
        }

        Iterator<Map.Entry<T, Object>> it = this.fields.getOverflowEntries().iterator();
        if(it.hasNext()) {
            checkEntry(it.next());
            throw null;
        }

        // Reached only when both the array part and the overflow part are empty.
        return true;
    }

    private FieldSet(MapHolder<T, Object> fields) {
        this.fields = fields;
        this.makeImmutable();
    }

    public final int getSerializedSize() {
        if(this.fields.getArrayEntryCount() > 0) {
            computeEntrySize(this.fields.getArrayEntryAt(0));
            throw null;
        }

        Iterator<Map.Entry<T, Object>> it = this.fields.getOverflowEntries().iterator();
        if(it.hasNext()) {
            computeEntrySize(it.next());
            throw null;
        }

        return 0;
    }

    @Override
    public final Object clone() {
        FieldSet clone = new FieldSet();
        if(this.fields.getArrayEntryCount() > 0) {
            Map.Entry<T, Object> entry = this.fields.getArrayEntryAt(0);
            clone.putField(entry.getKey(), entry.getValue());
            throw null;
        }

        Iterator<Map.Entry<T, Object>> it = this.fields.getOverflowEntries().iterator();
        if(it.hasNext()) {
            Map.Entry entry = it.next();
            clone.putField((SortableItem)entry.getKey(), entry.getValue());
            throw null;
        }

        // The copy keeps the lazy flag, so its iterators wrap entries the same way as the
        // source's.
        clone.lazy = this.lazy;
        return clone;
    }

    public final void mergeFrom(FieldSet<T> other) {
        if(other.fields.getArrayEntryCount() > 0) {
            this.mergeEntry(other.fields.getArrayEntryAt(0));
            throw null;
        }

        Iterator<Map.Entry<T, Object>> it = other.fields.getOverflowEntries().iterator();
        if(it.hasNext()) {
            this.mergeEntry(it.next());
            throw null;
        }

    }

    @Override
    public final boolean equals(Object object) {
        if(this == object) {
            return true;
        } else if(!(object instanceof FieldSet)) {
            return false;
        } else {
            FieldSet other = (FieldSet)object;
            // Equality and hashCode depend only on the map, so the immutable and lazy flags never
            // affect them.
            return this.fields.equals(other.fields);
        }
    }

    @Override
    public final int hashCode() {
        return this.fields.hashCode();
    }

    private final void putField(final T fieldDescriptor, Object fieldValue) {
        fieldDescriptor.isEmpty();
        throw null;
    }

    private final void mergeEntry(Map.Entry<T, Object> entry) {
        SortableItem fieldDescriptor = entry.getKey();
        Object otherValue = entry.getValue();
        if(otherValue instanceof LazyFieldValue) {
            LazyFieldValue array = (LazyFieldValue)otherValue;
            LazyFieldValue.validate();
            throw null;
        }

        fieldDescriptor.isEmpty();
        throw null;
    }
}
