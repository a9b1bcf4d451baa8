/*
 * Only cancellation is exposed here; progress and results travel through the listener.
 */
package app.messenger;

/** A running HTTP upload that its listener is told about and that can be cancelled. */
public interface HttpRequest2 {
    void cancel();
}
