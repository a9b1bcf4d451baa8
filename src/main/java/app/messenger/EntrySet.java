/*
 * Set view of a MapHolder's entries: iteration is delegated to MapEntryIterator and size to the
 * map, while add, remove and clear write straight into the map.
 */
package app.messenger;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The entries of a MapHolder in key order: first its array part, then its overflow map. Changes go
 * through to the map.
 */
class EntrySet extends AbstractSet {
    final MapHolder map;

    EntrySet(MapHolder map) {
        this.map = map;
    }

    @Override
    public Iterator iterator() {
        return new MapEntryIterator(map);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) o;
        Object existing = map.get(entry.getKey());
        Object value = entry.getValue();
        // Matches by key lookup, then by value equality, with == covering two nulls. Example: for
        // map {k=v}, entry (k, v) is contained and (k, w) is not; a key absent from the map
        // matches an entry whose value is null.
        return existing == value || (existing != null && existing.equals(value));
    }

    @Override
    public boolean add(Object o) {
        // An entry already present returns false. An entry with a new value for an existing key
        // replaces that value through put and returns true.
        if (contains(o)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) o;
        map.put(entry.getKey(), entry.getValue());
        return true;
    }

    @Override
    public boolean remove(Object o) {
        // Removes by key only when the value matches too, so (k, w) leaves k=v in place.
        if (contains(o)) {
            map.remove(((Map.Entry) o).getKey());
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        map.clear();
    }
}
