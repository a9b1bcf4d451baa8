/*
 * Single no-argument notification that some work has finished.
 */
package app.messenger;

public interface SimpleCallback {
    void onDone();
}
