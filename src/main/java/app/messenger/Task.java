/*
 * Three calls: set whether the work is running, query that flag, and record the error the work
 * failed with.
 */
package app.messenger;

/**
 * A unit of work whose running state and failure are recorded.
 */
public interface Task {
    void setExecuting(boolean executing);

    boolean isExecuting();

    void setError(Throwable throwable);
}
