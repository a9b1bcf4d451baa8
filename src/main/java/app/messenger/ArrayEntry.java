/*
 * Entries hold a back reference to their MapHolder so that setValue can ask it, through
 * checkMutable, before changing the value. Ordering and Map.Entry equality work on key and value
 * only, never on the owner.
 */
package app.messenger;

import java.util.Map;

/**
 * An entry of MapHolder's sorted array part; its value can be set only while the map is mutable.
 */
final class ArrayEntry implements Map.Entry, Comparable<ArrayEntry> {
    private final MapHolder owner;
    private final Comparable key;
    private Object value;

    ArrayEntry(MapHolder owner, Map.Entry entry) {
        // The key must be Comparable; any other key fails this cast with ClassCastException.
        this(owner, (Comparable) entry.getKey(), entry.getValue());
    }

    ArrayEntry(MapHolder owner, Comparable key, Object value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public Comparable getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public int compareTo(ArrayEntry other) {
        // Orders by key alone; a null key here throws NullPointerException.
        return key.compareTo(other.key);
    }

    @Override
    public Object setValue(Object newValue) {
        owner.checkMutable();
        Object old = this.value;
        this.value = newValue;
        return old;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry other = (Map.Entry) o;
        return eq(key, other.getKey()) && eq(value, other.getValue());
    }

    @Override
    public int hashCode() {
        // XOR of the key and value hashes, as the Map.Entry rule requires, so equal entries of
        // other Map.Entry types hash alike.
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
