/*
 * Almost every field is final and set once by the constructor; only the send state, the local path
 * and the play status change afterwards, through their setters. Several readers return the same
 * field under other names. The state checks below look at the local file on each call rather than
 * caching the answer.
 */
package app.messenger;

import android.text.TextUtils;

import java.io.File;

/**
 * One file message of a room as the chat screens act on it: where the file is on the file server
 * or the HTTP server, where its local copy is, its transfer state and who sent it. Built from a
 * Message2 and its MessageDetail; the voice player plays it as an AudioStatusEvent.
 * Transfer states are those of FeatureUtils.getFileStatus (2 sending, 4 cancelled, 5 send failed,
 * 8 to download again, 0 not downloaded).
 */
public class FileTransferItem implements AudioStatusEvent {
    private final long messageId;
    private final String address;
    private final int port;
    private final String fileKey;
    private final long fileSize;
    /**
     * Not final: setSendState changes it after construction, and isCancelled reads the current
     * value.
     */
    private int sendState;
    private final String statePath;
    private final String fileName;
    /**
     * Not final: setLocalPath changes it, and isDownloaded and isComplete check the disk at
     * whatever path it holds when they are called.
     */
    private String localPath;
    private final String fileNumberKey;
    private final long timestamp;
    private final boolean mine;
    private final boolean cloudDisk;
    private final int thirdPartyId;
    private final String serverFileName;
    private final String receivers;
    private final String serverFilePath;
    private final String serverHostName;
    private final String userKey;
    private final int type;
    private final long duration;
    /**
     * Starts at 1 and changes only through setStatus, which the AudioStatusEvent contract exposes
     * to the player.
     */
    private int playStatus = 1;

    /**
     * Arguments are stored as given, with no checks; nulls are kept.
     */
    public FileTransferItem(long messageId, String address, int port, String fileKey, long fileSize, int sendState, String statePath,
                            String fileName, String localPath, String fileNumberKey, long timestamp, boolean mine, boolean cloudDisk,
                            int thirdPartyId, String serverFileName, String receivers, String serverFilePath, String serverHostName,
                            String userKey, int type, long duration) {
        this.messageId = messageId;
        this.address = address;
        this.port = port;
        this.fileKey = fileKey;
        this.fileSize = fileSize;
        this.sendState = sendState;
        this.statePath = statePath;
        this.fileName = fileName;
        this.localPath = localPath;
        this.fileNumberKey = fileNumberKey;
        this.timestamp = timestamp;
        this.mine = mine;
        this.cloudDisk = cloudDisk;
        this.thirdPartyId = thirdPartyId;
        this.serverFileName = serverFileName;
        this.receivers = receivers;
        this.serverFilePath = serverFilePath;
        this.serverHostName = serverHostName;
        this.userKey = userKey;
        this.type = type;
        this.duration = duration;
    }

    public long getMessageId() { return messageId; }
    public String getAddress() { return address; }
    public int getPort() { return port; }
    /** The key the file is stored and transferred under. */
    public String getTransferKey() { return fileKey; }
    public long getFileSize() { return fileSize; }
    public int getSendState() { return sendState; }
    public void setSendState(int sendState) { this.sendState = sendState; }
    /** The resumable-transfer state file of the download. */
    public String getThumbnailPath() { return statePath; }
    public String getFileName() { return fileName; }
    /**
     * Same field as getFileName.
     */
    public String getDisplayFileName() { return fileName; }
    public String getLocalPath() { return localPath; }
    /**
     * Same field as getLocalPath and getLocalFile.
     */
    public String getFilePath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    /** The message number of the file message in its room. */
    public String getFileNumberKey() { return fileNumberKey; }
    public long getTimestamp() { return timestamp; }
    public boolean isMine() { return mine; }
    public boolean isCloudDisk() { return cloudDisk; }
    public String getServerFileName() { return serverFileName; }
    /** The HTTP file server's host the download goes to (FileTransferTask's http_host). */
    public String getSubRoomNames() { return serverHostName; }
    public String getServerFilePath() { return serverFilePath; }
    public String getServerHostName() { return serverHostName; }
    public String getUserKey() { return userKey; }
    public int getType() { return type; }
    /** Recording length of a voice file. */
    public long getSipDuration() { return duration; }

    /** A file sent by a third party is fetched through the room-and-number key. */
    public boolean isDownloadable() { return thirdPartyId == 1; }

    /** A file kept on the HTTP file server rather than the messenger's file server. */
    public boolean isThumbnailType() { return !TextUtils.isEmpty(serverHostName); }

    public boolean isCancelled() { return sendState == 4; }

    /** A local copy exists. */
    public boolean isDownloaded() { return !TextUtils.isEmpty(localPath) && new File(localPath).exists(); }

    /** The local copy is whole: as long as the file sent. */
    public boolean isComplete() { return isDownloaded() && new File(localPath).length() == fileSize; }

    @Override
    public String getLocalFile() { return localPath; }

    @Override
    public String getPrimaryKey() { return fileNumberKey; }

    @Override
    public int getStatus() { return playStatus; }

    @Override
    public void setStatus(int status) { this.playStatus = status; }
}
