/*
 * A one-method clock interface, so any source can supply the current time.
 */
package app.messenger;

/**
 * Gives the current time in milliseconds since the epoch.
 */
public interface TimeSource {
    long getTimeMillis();
}
