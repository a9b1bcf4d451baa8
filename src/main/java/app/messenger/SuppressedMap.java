/*
 * Keeps a list of suppressed throwables for each throwable, behind one synchronized lookup that
 * can also create the list.
 */
package app.messenger;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * The throwables suppressed by each throwable. Keys are held weakly (a Throwable compares by
 * identity), so an entry goes when its throwable is no longer used.
 */
final class SuppressedMap {
    private final Map<Throwable, List<Throwable>> map = new WeakHashMap<>();

    /**
     * The list for the throwable; with create, an empty list is added when it has none, otherwise
     * null is returned then.
     */
    synchronized List<Throwable> get(Throwable throwable, boolean create) {
        List<Throwable> list = map.get(throwable);
        if (list == null && create) {
            // A Vector synchronizes its own methods, so callers can add to the returned list
            // without holding this lock. Capacity 2 starts it small.
            list = new Vector<>(2);
            map.put(throwable, list);
        }
        return list;
    }
}
