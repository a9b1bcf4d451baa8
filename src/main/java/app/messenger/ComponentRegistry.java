/*
 * Holds one process-wide set of Dependency entries, created lazily under double-checked locking,
 * and hands out a read-only view of it.
 */
package app.messenger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ComponentRegistry {
    private static volatile ComponentRegistry INSTANCE;
    private final Set<Dependency> components = new HashSet<>();

    ComponentRegistry() {
    }

    public static ComponentRegistry getInstance() {
        // The volatile field is read into a local so the fast path reads it only once; the class
        // lock is taken only while no instance exists yet.
        ComponentRegistry result = INSTANCE;
        if (result == null) {
            synchronized (ComponentRegistry.class) {
                result = INSTANCE;
                if (result == null) {
                    ComponentRegistry componentRegistry = new ComponentRegistry();
                    result = componentRegistry;
                    INSTANCE = componentRegistry;
                }
            }
        }
        return result;
    }

    Set<Dependency> getComponents() {
        Set<Dependency> unmodifiableSet;
        synchronized (this.components) {
            // The view cannot be modified through, but it is live: later changes to the underlying
            // set show through it.
            unmodifiableSet = Collections.unmodifiableSet(this.components);
        }
        return unmodifiableSet;
    }
}
