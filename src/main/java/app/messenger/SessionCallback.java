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
}
