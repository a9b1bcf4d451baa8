/*
 * Plain holder for a file offer: a handler fills it through the setters, and readers get the
 * values back through getters whose names differ from the setters. Several values can be read
 * under two names, so the mapping in the class comment decides which getter returns which value.
 * Changing one setter changes what its paired getter returns.
 */
package app.messenger;

/**
 * A file another user offers (MFILEREQ packet): the file key, room, sender, name, size, file
 * type, the sender's address and port for a direct transfer, the send time and an optional
 * thumbnail. The handler reads them under its own names: body is the address, message id the
 * port, room name the sender's user key, sender name the file type, timestamp the size and
 * sequence the path the file is saved under (its key).
 */
public class PacketData extends BaseItem {
    private String title;
    private String roomKey;
    private String roomName;
    private String senderName;
    private String fileName;
    private long timestamp;
    private String ip;
    private String port;
    private long time;
    private byte[] payload;

    /**
     * The file key is stored in title, and both getFileKey and getSequence read it back.
     */
    public void setTitle(String fileKey) {
        this.title = fileKey;
    }

    public String getFileKey() {
        return title;
    }

    /** The path part the received file is stored under: its file key. */
    public String getSequence() {
        return title;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String senderKey) {
        this.roomName = senderKey;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String fileType) {
        this.senderName = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the file size, which getTimestamp returns.
     */
    public void setTimestamp(long size) {
        this.timestamp = size;
    }

    public String getBody() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMessageId() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public byte[] getThumbnail() {
        return payload;
    }

    /**
     * The array is kept as given and not copied, so later changes by the caller show through
     * getThumbnail.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
