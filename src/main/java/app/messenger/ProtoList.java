package app.messenger;

import java.util.List;

/**
 * Raw List with indexed item access, listener registration and a snapshot() that returns another
 * ProtoList.
 */
public interface ProtoList extends List {
    Object itemAt(int i);

    void registerListener(FieldState listener);

    List<?> toList();

    ProtoList snapshot();
}
