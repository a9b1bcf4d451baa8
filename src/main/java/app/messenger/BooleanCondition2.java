/*
 * Declares a single no-argument boolean check for callers to evaluate.
 */
package app.messenger;

public interface BooleanCondition2 {

    boolean test();
}
