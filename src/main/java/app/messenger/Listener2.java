/*
 * Callback with one no-argument completion method that passes back no result.
 */
package app.messenger;

public interface Listener2 {
    void onComplete();
}
