/*
 * Notifies a listener that a painting state changed, passing a flag and an int value.
 */
package app.messenger;

public interface PaintingCallbacks {
    void onStateChanged(boolean z, int i);
}
