/*
 * A plain holder filled through its setters. Several readers return the same field under another
 * name, so the handler can read each value under the name it expects.
 */
package app.messenger;

/**
 * The server's answer to a file request (MFILERES): the file's key, room, name, size, path on the
 * device that sends it, type and time. The handler of the answer reads the path as the file's
 * source and media path and the room key as the record the message goes under.
 */
public class FileRequestResponse extends BaseItem {
    private String fileKey;
    private String roomKey;
    private long fileSize;
    private String fileName;
    private String filePath;
    private String fileType;
    private String extraInfo;
    /**
     * Stays 0 unless setProgress is called; nothing here derives it from the file size.
     */
    private int progress;
    private long time;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    /**
     * Same field as getRoomKey, so setting the room key also sets the record id.
     */
    public String getRecordId() {
        return roomKey;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * getSourcePath and getMediaPath both return filePath, so one setFilePath call feeds all three
     * readers.
     */
    public String getSourcePath() {
        return filePath;
    }

    public String getMediaPath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Same field as getFileType.
     */
    public String getType() {
        return fileType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
