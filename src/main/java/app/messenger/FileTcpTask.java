/*
 * Runs one file transfer on a keyed thread whose key is the server address. run calls transfer,
 * which first stops any earlier connection. It then starts a FileDownloadCache for the plain TCP
 * case or a FileTransferTask for the extended protocol, and keeps it in the connection field.
 * setListener and cancel act on whichever connection is current, so a listener may be set before
 * or after the thread starts.
 */
package app.messenger;

import android.content.Context;

import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;

/**
 * Runs a single file transfer on a keyed thread, choosing a plain FileDownloadCache or a
 * FileTransferTask.
 */
public class FileTcpTask extends TaskExecutor.KeyedThread {
    private final Context context;
    private String remoteName;
    private String sessionTag;
    private String sourcePath;
    private String remotePath;
    private File localFile;
    private String extraInfo;
    private boolean useExtended;
    private boolean useTcp;

    private long totalSize;
    private FileDownloadCache.Listener listener;
    protected FileDownloadCache connection;

    private String serverAddress;
    private String serverPort;
    private String userName;
    private String deviceId;
    private String userKey;
    private String appVersion;
    private String language;
    private String locale;
    private long fileId;
    private String checksum;
    private long offset;


    /**
     * This form leaves extraInfo, serverAddress, serverPort and the identity fields null and
     * fileId 0. If useExtended is true, transfer passes those fields to FileTransferTask
     * unchanged.
     */
    public FileTcpTask(Context context, String sourcePath, String remoteName, String serverAddress, String remotePath, File localFile, long totalSize, boolean useTcp, boolean useExtended, long offset) {
        super("FileTcpConnectionHelper", serverAddress);
        this.context = context;
        this.sourcePath = sourcePath;
        this.remoteName = remoteName;
        this.remotePath = remotePath;
        this.localFile = localFile;
        this.useTcp = useTcp;
        // The serverAddress argument becomes both the session tag and the thread key passed to
        // super. The serverAddress field is set only by the extended constructor, from ipAddress.
        this.sessionTag = serverAddress;
        this.totalSize = totalSize;
        this.useExtended = useExtended;
        this.offset = offset;
    }

    /**
     * This constructor is for the extended protocol. It adds the connection and identity details
     * that FileTransferTask needs.
     */
    public FileTcpTask(Context context, String sourcePath, String remoteName,
                       String serverAddress, String remotePath, File localFile, long totalSize,
                       boolean useTcp, boolean useExtended, String extraInfo,
                       String ipAddress, String portStr, String userName,
                       String deviceId, String userKey, String version,
                       String language, String locale, long fileId, String checksum, long offset) {
        this(context, sourcePath, remoteName, serverAddress, remotePath, localFile, totalSize, useTcp, useExtended, offset);
        this.extraInfo = extraInfo;
        this.serverAddress = ipAddress;
        this.serverPort = portStr;
        this.userName = userName;
        this.deviceId = deviceId;
        this.userKey = userKey;
        this.appVersion = version;
        this.language = language;
        this.locale = locale;
        this.fileId = fileId;
        this.checksum = checksum;
    }

    /**
     * If a connection already exists the listener is forwarded to it; otherwise transfer attaches
     * it when the connection is made.
     */
    public void setListener(FileDownloadCache.Listener listener) {
        this.listener = listener;
        if (connection != null) {
            connection.setListener(listener);
        }
    }

    private void transfer() {
        FileDownloadCache connection;
        try {
            if (this.connection != null) {
                // A previous connection is stopped and dropped before a new one is built, so at
                // most one connection stays referenced by this task.
                this.connection.stop();
                this.connection = null;
            }
            String cacheRoot = FileStorage.getFilesDir(context);
            if (!useExtended) {
                if (useTcp) {
                    this.connection = new FileDownloadCache(context, cacheRoot, sessionTag, remotePath, localFile, sourcePath, remoteName, totalSize);
                    this.connection.setListener(listener);
                } else {
                    if (listener != null) {
                        listener.onFinished(new FileDownloadCache(), false, sourcePath, remoteName);
                    }
                    return;
                }
            } else {
                String protocol = SessionUtil.getProtocol(context);
                this.connection = new FileTransferTask(context, useTcp, localFile, cacheRoot, sessionTag, remoteName, sourcePath, extraInfo, serverAddress, serverPort, userName, totalSize, deviceId, userKey, appVersion, language, locale, remotePath, fileId, protocol, checksum, offset);
                this.connection.setListener(listener);
            }
            this.connection.start();
        } catch (Exception e) {
            connection = this.connection;
            if (connection != null) {
                connection.stop();
                this.connection = null;
            }
        }

    }

    @Override
    public void run() {
        transfer();
    }

    /**
     * Cancels the current connection: it stops, marks its state file failed (2 or 4) and tells
     * the listener, if any, "Closed by user". The field is left set, so a later setListener still
     * reaches it.
     */
    public synchronized void cancel() {
        if (connection != null) connection.cancel();
    }
}
