/*
 * Maps a count of network failures to a delay length.
 */
package app.messenger;

public interface DelayProvider {
    long delayFor(int networkFailureCount);
}
