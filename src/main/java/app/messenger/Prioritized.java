/*
 * Extends raw Comparable, so compareTo receives a plain Object.
 */
package app.messenger;

/**
 * Has a priority, and orders itself against other prioritized things by it.
 */
public interface Prioritized extends Comparable {
    Priority getPriority();
}
