/*
 * Subclass of TransferContext that forwards its six constructor arguments to the parent unchanged.
 */
package app.messenger;

public class SessionState extends TransferContext {
    
    
    public SessionState(String serverId, String url, int socketTimeout, int connectTimeout, boolean isStopped, boolean key) {
        super(serverId, url, socketTimeout, connectTimeout, isStopped, key);
    }
}
