/*
 * Three boolean queries on an object's state: ready, completed and running.
 */
package app.messenger;

public interface StateQuery {
    boolean isReady();

    boolean isCompleted();

    boolean isRunning();
}
