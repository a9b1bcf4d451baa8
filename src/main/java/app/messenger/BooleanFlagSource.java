/*
 * A single-method source that is consulted for the cleanup-on-exit flag.
 */
package app.messenger;

/**
 * Whether the scheduler's task thread is cleaned up on exit.
 */
public interface BooleanFlagSource {
    boolean isCleanupOnExit();
}
