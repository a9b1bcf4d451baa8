package app.messenger;

/**
 * Self-bounded type, so each item compares only against its own kind.
 */
public interface SortableItem<T extends SortableItem<T>> extends Comparable<T> {
    SortKey sortKey();
    boolean isEmpty();
    OwnerRef getParent();
}
