/*
 * Single-method contract reporting whether an implementation is ready.
 */
package app.messenger;

public interface Checkable {
    boolean isReady();
}
