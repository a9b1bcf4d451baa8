/*
 * Generic contract for an object that collects dependencies of type T and reports whether all of
 * them are satisfied.
 */
package app.messenger;

import java.util.Collection;

/**
 * Something that may run only after the things it depends on.
 */
public interface DependencyHolder<T> {
    void addDependency(T dependency);

    Collection<T> getDependencies();

    boolean areDependenciesMet();
}
