/*
 * Map holder whose makeImmutable casts the first key of any entry to SortableItem and calls
 * isEmpty on it before stopping. The base makeImmutable runs only when the holder is already
 * immutable or has no entries.
 */
package app.messenger;

import java.util.Iterator;
import java.util.Map;

final class ReleasingMapList extends MapHolder {
    ReleasingMapList(int capacity) {
        super(capacity);
    }

    @Override
    public final void makeImmutable() {
        if (!isImmutable()) {
            if (smallSize() > 0) {
                ((SortableItem) entryAt(0).getKey()).isEmpty();
                throw null;
            }
            Iterator iterator = entrySet().iterator();
            if (iterator.hasNext()) {
                ((SortableItem) ((Map.Entry) iterator.next()).getKey()).isEmpty();
                throw null;
            }
        }
        super.makeImmutable();
    }
}
