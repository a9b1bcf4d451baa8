/*
 * A LinkedHashMap that rejects null keys and values and can be frozen. After makeImmutable, put,
 * putAll, putAllMap, remove and clear throw UnsupportedOperationException. Equality and hashing
 * treat byte-array values by content. empty() hands out one shared frozen instance.
 */
package app.messenger;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ImmutableMap<K, V> extends LinkedHashMap<K, V> {
    /**
     * Frozen in the static block, so every caller of empty() shares one instance that refuses
     * these changes.
     */
    private static final ImmutableMap EMPTY = new ImmutableMap();

    static {
        EMPTY.makeImmutable();
    }

    /**
     * True for each new instance, copies included; only makeImmutable assigns it, and only to
     * false.
     */
    private boolean mutable = true;

    public static <K, V> ImmutableMap<K, V> empty() {
        return EMPTY;
    }

    private ImmutableMap() {
    }

    private void checkMutable() {
        if (!this.mutable) {
            throw new UnsupportedOperationException();
        }
    }

    public void makeImmutable() {
        this.mutable = false;
    }

    /**
     * The mutability check runs before the emptiness test, so a frozen map throws even for an
     * empty argument.
     */
    public void putAllMap(ImmutableMap<K, V> map) {
        checkMutable();
        if (!map.isEmpty()) {
            putAll(map);
        }
    }

    public boolean is_mutable() {
        return this.mutable;
    }

    @Override
    public void clear() {
        checkMutable();
        super.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        if (isEmpty()) {
            return Collections.emptySet();
        }
        return super.entrySet();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Map)) {
            return false;
        }
        Map map = (Map) object;
        if (this == map) {
            return true;
        }
        if (size() != map.size()) {
            return false;
        }
        for (Map.Entry entry : entrySet()) {
            if (!map.containsKey(entry.getKey())) {
                return false;
            }
            Object value = entry.getValue();
            Object obj = map.get(entry.getKey());
            // Byte arrays compare with Arrays.equals, so equal bytes under the same key count as
            // equal values.
            if (value instanceof byte[] && obj instanceof byte[]) {
                if (!Arrays.equals((byte[]) value, (byte[]) obj)) {
                    return false;
                }
            } else if (!value.equals(obj)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = 0;
        for (Map.Entry entry : entrySet()) {
            // Each entry adds key hash XOR value hash; the sum does not depend on iteration order.
            i += hashOf(entry.getKey()) ^ hashOf(entry.getValue());
        }
        return i;
    }

    @Override
    public V put(K k, V v) {
        checkMutable();
        NullChecks.checkNotNull(k);
        NullChecks.checkNotNull(v);
        return super.put(k, v);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        checkMutable();
        // Each key and value passes NullChecks.checkNotNull before super.putAll copies anything.
        for (Object next : map.keySet()) {
            NullChecks.checkNotNull(next);
            NullChecks.checkNotNull(map.get(next));
        }
        super.putAll(map);
    }

    @Override
    public V remove(Object obj) {
        checkMutable();
        return super.remove(obj);
    }

    private ImmutableMap(Map<K, V> map) {
        super(map);
    }

    private static int hashOf(Object obj) {
        if (obj instanceof byte[]) {
            return NullChecks.hashBytes((byte[]) obj);
        }
        // A protobuf EnumLite key or value throws here, so hashCode fails on any map holding one.
        if (obj instanceof com.google.protobuf.Internal.EnumLite) {
            throw new UnsupportedOperationException();
        }
        return obj.hashCode();
    }

    /**
     * The result accepts changes even when this map is frozen.
     */
    public ImmutableMap<K, V> copy() {
        if (isEmpty()) {
            return new ImmutableMap();
        }
        return new ImmutableMap(this);
    }
}
