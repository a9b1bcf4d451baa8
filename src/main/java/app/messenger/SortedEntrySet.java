/*
 * Adds nothing to EntrySet; it only gives MapHolder's internal entry view its own type.
 */
package app.messenger;

/**
 * The entry view MapHolder hands out internally; like EntrySet it runs in ascending key order.
 */
final class SortedEntrySet extends EntrySet {
    SortedEntrySet(MapHolder map) {
        super(map);
    }
}
