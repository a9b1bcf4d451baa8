/*
 * A single-method test on a Candidate, so a lambda can implement it.
 */
package app.messenger;

/**
 * Decides whether a candidate is taken.
 */
interface ItemFilter {
    boolean matches(Candidate item);
}
