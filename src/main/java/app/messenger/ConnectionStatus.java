/*
 * Four boolean queries reporting a connection's state.
 */
package app.messenger;

public interface ConnectionStatus {
    boolean isReady();

    boolean isConnected();

    boolean isEnabled();

    boolean isAvailable();
}
