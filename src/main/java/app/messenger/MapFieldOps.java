/*
 * Adapts map fields held as ImmutableMap objects to the MapFieldSchema operations: casting for
 * read and mutable access, freezing, checking mutability and merging. Merging writes into the
 * first map while it is still mutable and otherwise into a copy of it.
 */
package app.messenger;

import java.util.Iterator;
import java.util.Map;

final class MapFieldOps implements MapFieldSchema {

    @Override
    public final Map<?, ?> asMap(Object obj) {
        return (ImmutableMap) obj;
    }

    @Override
    public final Object getDefaultInstance(Object _default) {
        // Each call returns a new copy of the shared empty map rather than the shared instance
        // itself.
        return ImmutableMap.emptyMap().copy();
    }

    @Override
    public final Map<?, ?> getMutableMap(Object obj) {
        return (ImmutableMap) obj;
    }

    @Override
    public final MapEntryMeta<?, ?> getMapEntryMeta(Object obj) {
        MapMetadata metadata = (MapMetadata) obj;
        throw new NoSuchMethodError();
    }

    @Override
    public final boolean isImmutable(Object obj) {
        return !((ImmutableMap) obj).isMutable();
    }

    @Override
    public final Object makeImmutable(Object obj) {
        ((ImmutableMap) obj).makeImmutable();
        return obj;
    }

    @Override
    public final Object mergeMaps(Object obj, Object obj2) {
        ImmutableMap map = (ImmutableMap) obj;
        ImmutableMap map2 = (ImmutableMap) obj2;
        // When map2 is empty, map is returned as it is, even when frozen. For example, merging an
        // empty map into a frozen one yields the same frozen object, and no copy is made.
        if (!map2.isEmpty()) {
            if (!map.isMutable()) {
                map = map.copy();
            }
            map.putAllMap(map2);
        }
        return map;
    }

    @Override
    public final int computeSize(int i, Object obj, Object obj2) {
        ImmutableMap map = (ImmutableMap) obj;
        MapMetadata metadata = (MapMetadata) obj2;
        // An empty map contributes a size of 0.
        if (map.isEmpty()) {
            return 0;
        }
        Iterator it = map.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            entry.getKey();
            entry.getValue();
            throw new NoSuchMethodError();
        }
        return 0;
    }
}
