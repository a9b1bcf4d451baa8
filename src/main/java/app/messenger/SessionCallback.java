package app.messenger;

/**
 * Events from a ClientSession's lifetime, from connection through requests to completion or
 * disconnect.
 */
public interface SessionCallback {
    void onConnected(ClientSession session);

    void onCode(int code);

    void onCodeMessage(int code, String message);

    void onInfo(String module, String name, int health, int doc, int auth, int reauth, int contract);

    void onError(Exception error);

    void onRequest(ClientSession session, BaseItem item);

    void onComplete();

    void onDisconnected();

    /**
     * A login reply with a good status; the readers name it onSuccess.
     */
    default void onSuccess(ClientSession session, BaseItem item) {
        onRequest(session, item);
    }

    /**
     * A login reply with a failed status; the readers name it onStatus or onFailure.
     */
    default void onStatus(int code, String message) {
        onCodeMessage(code, message);
    }

    default void onFailure(int code, String message) {
        onCodeMessage(code, message);
    }

    /**
     * A packet that asks for a sent notice has been written to the server.
     */
    default void onPacketSent() {
    }

    default void onMessageSent() {
        onPacketSent();
    }

    default void onSent() {
        onPacketSent();
    }
}
