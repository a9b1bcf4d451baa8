/*
 * Runs a single file transfer session on a keyed worker thread, where run() delegates to
 * connect(). connect() first closes and drops any previous session. It then builds a
 * ResumableFileTransfer or a TransferTask, chosen by the server address type, from a SessionState
 * made of the app data directory and the server host, ports, SSL flag and zip flag. Each new
 * session has the listener attached and is started, and the listener hears onConnected before the
 * start and onSessionReady after it. A TransferException closes and drops the session. setListener
 * can be called before or after a session exists.
 */
package app.messenger;

import android.content.Context;

import com.miraria.globalmessenger.FileStorage;

import java.io.File;

public class FileTcpConnection extends TaskExecutor.KeyedThread {
    private final Context context;
    private ServerAddress config;
    private File file;
    private boolean useTimeout;
    /**
     * Set only by the six-argument constructor. Otherwise it stays 0.
     */
    private long timeout;

    /**
     * Replaced on every connect() call and set to null when creation fails.
     */
    protected ClientSession connection;

    private TransferCallbacks.ConnectionListener listener;
    private String remoteAddress;

    public FileTcpConnection(final Context context, ServerAddress config, File file, String remoteAddress, boolean useTimeout) {
        // The thread name and remoteAddress are handed to the KeyedThread base.
        super("FileTcpConnectionHelper", remoteAddress);
        this.context = context;
        this.config = config;
        this.file = file;
        this.remoteAddress = remoteAddress;
        this.useTimeout = useTimeout;
    }

    public FileTcpConnection(final Context context, ServerAddress config, File file, String remoteAddress, long timeout, boolean useTimeout) {
        this(context, config, file, remoteAddress, useTimeout);
        this.timeout = timeout;
    }

    private void connect() {
        try {
            // Any earlier session is closed and dropped so that every run builds a new one.
            if (connection != null) {
                connection.close();
                connection = null;
            }

            if (connection == null || connection.isAlive() == false) {
                String storageKey = FileStorage.getFilesDir(context);
                // When the address is neither type, the method returns without a session, without
                // starting anything and without telling the listener.
                if (config.isTypeZero()) {
                    // useTimeout selects the constructor that takes the timeout value with a true
                    // flag; the other branch passes false and no timeout.
                    if (useTimeout) {
                        connection = new ResumableFileTransfer(new SessionState(context.getApplicationInfo().dataDir, config.getHost(), config.getPort(), config.getSslPort(), config.hasSsl(), config.hasZip()), storageKey, remoteAddress, file, timeout, true);
                    } else {
                        connection = new ResumableFileTransfer(new SessionState(context.getApplicationInfo().dataDir, config.getHost(), config.getPort(), config.getSslPort(), config.hasSsl(), config.hasZip()), storageKey, remoteAddress, file, false);
                    }
                } else if (config.isTypeOne()) {
                    if (useTimeout) {
                        connection = new TransferTask(new SessionState(context.getApplicationInfo().dataDir, config.getHost(), config.getPort(), config.getSslPort(), config.hasSsl(), config.hasZip()), storageKey, remoteAddress, file, timeout, true);
                    } else {
                        connection = new TransferTask(new SessionState(context.getApplicationInfo().dataDir, config.getHost(), config.getPort(), config.getSslPort(), config.hasSsl(), config.hasZip()), storageKey, remoteAddress, file, false);
                    }
                } else {
                    return;
                }

                // onConnected fires before the listener is attached to the session and before
                // start.
                if (listener != null) {
                    listener.onConnected(connection);
                }

                connection.setListener(listener);
            }

            // Start runs only after the listener has been attached.
            connection.start();

            if (listener != null) {
                listener.onSessionReady(connection);
            }

            if (useTimeout) {
                onFinished();
            } else {
                onFinishedWithoutTimeout();
            }
        } catch (TransferException e) {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    /**
     * The listener is kept for sessions created later and is also forwarded to the current
     * session, if one exists.
     */
    public void setListener(TransferCallbacks.ConnectionListener listener) {
        this.listener = listener;
        if (connection != null) {
            connection.setListener(listener);
        }
    }

    @Override
    public void run() {
        connect();
    }

    /**
     * Closes the current session but keeps the reference in the field.
     */
    public synchronized void close() {
        if (connection != null) {
            connection.close();
        }
    }

    private void onFinishedWithoutTimeout() {

    }

    private void onFinished() {

    }

    /**
     * A listener whose callbacks all do nothing, for callers that must pass a listener but ignore
     * its events.
     */
    public static class NoOpListener implements TransferCallbacks.ConnectionListener {

        @Override
        public void onSessionReady(ClientSession session) {

        }

        @Override
        public void onConnected(ClientSession session) {
        }

        @Override
        public void onRequest(ClientSession session, BaseItem item) {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onCode(int code) {
        }

        @Override
        public void onCodeMessage(int code, String message) {
        }

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onInfo(String code, String value, int statusCode, int currentSize, int totalSize, int chunkNo, int totalChunkNo) {
        }
    }
}
