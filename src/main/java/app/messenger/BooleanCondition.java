/*
 * A single yes/no check that callers query through isAvailable.
 */
package app.messenger;

public interface BooleanCondition {
    boolean isAvailable();
}
