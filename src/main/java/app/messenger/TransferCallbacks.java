/*
 * A holder class that is never instantiated; it groups the listener interfaces of a transfer
 * connection.
 */
package app.messenger;

/**
 * Callbacks of a file transfer connection.
 */
public final class TransferCallbacks {
    private TransferCallbacks() {
    }

    /**
     * The session callbacks, plus the moment the transfer session has started.
     */
    public interface ConnectionListener extends SessionCallback {
        void onSessionReady(ClientSession session);
    }
}
