package app.messenger;

import com.google.protobuf.Internal;
import com.google.protobuf.WireFormat;

/**
 * A field descriptor of a message (its wire type, its enum map). Self-bounded type, so each item compares only against its own kind.
 */
public interface SortableItem<T extends SortableItem<T>> extends Comparable<T> {
    WireFormat.FieldType sortKey();
    boolean isEmpty();
    Internal.EnumLiteMap<?> getParent();
}
