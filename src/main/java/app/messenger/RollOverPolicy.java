package app.messenger;

/**
 * Decides about and performs the roll over of a log/events file for TimeBasedRollOverTask.
 */
interface RollOverPolicy {
    /** True when the current file should be kept (for example because it is still empty). */
    boolean shouldSkipRollOver();

    /** Closes the current file and starts a new one. */
    void rollOver() throws java.io.IOException;
}
