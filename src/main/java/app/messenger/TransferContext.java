/*
 * Holds the settings of one session. The directory, ports and flags are fixed in the constructor,
 * while host and ip may change later. Connection code asks getConnectHost and getConnectPort for
 * the socket address, and every codec getter hands out one SessionCodec built over the shared
 * codec list.
 */
package app.messenger;

import java.util.ArrayList;
import java.util.List;

/**
 * Where and how a session reaches the messenger server: the app's data directory, the server
 * host, plain and SSL ports, the SSL and zip flags, and the company domain (ip) the user typed.
 * It also holds the chain of codecs the session runs its packets through; a session adds its
 * codecs with add or register before it starts, and the senders and readers reach the chain
 * through the codec getters.
 */
public class TransferContext {
    private final String dataDir;
    private String host;
    private final int port;
    private final int sslPort;
    private final boolean ssl;
    private final boolean zip;
    private String ip;
    /**
     * add changes this list under the list's own lock. The SessionCodec is built over it once,
     * when the context is created.
     */
    private final List<DataCodec> codecs = new ArrayList<DataCodec>();
    private final SessionCodec codec = new SessionCodec(codecs);

    public TransferContext(String dataDir, String host, int port, int sslPort, boolean ssl, boolean zip) {
        this.dataDir = dataDir;
        this.host = host;
        this.port = port;
        this.sslPort = sslPort;
        this.ssl = ssl;
        this.zip = zip;
    }

    public String getDataDir() {
        return dataDir;
    }

    /**
     * Returns the same directory as getDataDir.
     */
    public String getStorageDir() {
        return dataDir;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public int getSslPort() {
        return sslPort;
    }

    public boolean hasSsl() {
        return ssl;
    }

    public boolean hasZip() {
        return zip;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * The domain the session logs in to: the company address typed at login.
     */
    public String getClientId() {
        return ip;
    }

    /**
     * The host the socket connects to; with no resolved host the typed address is used.
     */
    public String getConnectHost() {
        // A null or zero-length host falls back to ip; any other host wins even when ip is set.
        return host == null || host.length() == 0 ? ip : host;
    }

    /**
     * The port the socket connects to: the SSL port when SSL is on and one is set.
     */
    public int getConnectPort() {
        // Example: with ssl on and sslPort 0, the socket connects to port; with ssl off it always
        // uses port.
        return ssl && sslPort > 0 ? sslPort : port;
    }

    public void add(DataCodec dataCodec) {
        // Adds under the list's lock, so concurrent adds cannot corrupt the list; codecs stay in
        // the order they were added.
        synchronized (codecs) {
            codecs.add(dataCodec);
        }
    }

    public void register(DataCodec dataCodec) {
        // Same as add.
        add(dataCodec);
    }

    public SessionCodec getDecryptor() {
        // Every codec getter returns this one SessionCodec, so a codec added once serves all of
        // their roles.
        return codec;
    }

    public SessionCodec getCipher() {
        return codec;
    }

    public SessionCodec getEncoder() {
        return codec;
    }

    public SessionCodec getFormatter() {
        return codec;
    }

    public SessionCodec getCrypto() {
        return codec;
    }

    public SessionCodec getCompressor() {
        return codec;
    }

    public SessionCodec getZipHandler() {
        return codec;
    }
}
