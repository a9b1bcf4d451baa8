/*
 * Holds one chat message as a plain object that moves between Cursor rows and ContentValues keyed
 * by msg_ column names. The Cursor constructor copies the current row into fields, and
 * toContentValues writes most of them back. Several flags and the file, media and display fields
 * live only in memory. Derived answers are computed on demand from stored codes: setBody refreshes
 * a 500-character body preview, and small predicates read the integer codes for type, read mark,
 * third-party id and preview path. Identity is by messageId, while isChanged compares a chosen
 * subset of fields; a class-wide bitmap LRU cache is cleared through clearBitmapCache.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.LruCache;

import java.util.Locale;

public class Message2 {
    public static final Uri CONTENT_URI = Uri.parse("content://com.miraria.bravotalk.messages/messages");
    /**
     * Assigned only by the Cursor constructor from msg_id, and toContentValues does not put it, so
     * a message built with the no-arg constructor keeps 0 here.
     */
    private long messageId;
    private long remoteId;
    private String userKey;
    private String number;
    private int status;
    private String style ;
    private String emoticon;
    private String body;
    private long createDate;
    private String format;
    private int formatSize;
    private int failed;
    /**
     * Kind code: typeToString names 2, 3 and 7, and isSendableType rejects 1, 5, 6, 8, 9 and 11; 1
     * is the no-arg default.
     */
    private int type;
    private String readKey;
    private String unreadKey;
    /**
     * Loaded from msg_count_unreaded and returned by both getCountUnreaded and getReadCount, but
     * toContentValues does not write it.
     */
    private int countUnreaded;
    private int totalUser;
    /**
     * default 1
     */
    private int markAsReaded;
    private String clientId;
    private int sendStatus;
    /**
     * A value of 1 makes isThirdPartySent true, and -1 makes isFileValid false even when a file is
     * attached.
     */
    private int thirdPartyId;
    /**
     * Only 1 counts as deleted in isDeleted; it is loaded from msg_is_deleted but toContentValues
     * does not write it.
     */
    private int deleteState;
    private MessageDetail file;
    private String filePath;
    private String bookmarkKey;
    private int isBookmark;
    /**
     * Holds either an image path or the marker ERROR_COULD_NOT_PREVIEW; hasPreviewImage excludes
     * the marker, isMarkedRead accepts it, and isPreviewMissing treats it as missing.
     */
    private String previewImagePath;
    private String previewUrl;
    private String mediaPath;
    private byte[] payload;
    private String sipUserKeyReceived;
    private String sipKey;
    private int sipType;
    private int sipStatus;
    private long sipDuration;
    /**
     * This flag and the ones below, apart from body_preview, are neither read from a cursor nor
     * put into ContentValues, so they last only as long as this object.
     */
    private boolean isSending;

    private String thumbnailUrl;
    private boolean isReaded = false;
    private boolean isCancelled = false;
    /**
     * Assigned only by setBody and the no-arg constructor, so it always matches the last body
     * passed to setBody.
     */
    private String body_preview;
    private boolean isEncrypted ;
    private long timestamp;
    private boolean isHidden = false;
    /** Display flags set by the loaders: the sender's name and photo open a run of messages, and
     * the last message of a run closes it. Not stored. */
    private boolean showProfile;
    private boolean groupEnd;
    public boolean isSending() {
        return isSending;
    }

    public void setSending(boolean sending) {
        isSending = sending;
    }

    public void setDirty(boolean dirty) {
    }

    public void setBookmark(int bookmark) {
        isBookmark = bookmark;
    }

    public void setFile(MessageDetail file) {
        this.file = file;
    }

    public void setSipType(int sipType) {
        this.sipType = sipType;
    }

    public void setSipStatus(int sipStatus) {
        this.sipStatus = sipStatus;
    }

    public void setSipDuration(long sipDuration) {
        this.sipDuration = sipDuration;
    }

    /**
     * Maps type codes to names, with every other code becoming ETC. For example, 2 gives IMAGE,
     * and both 1 and 4 give ETC.
     */
    public static String typeToString(int type) {
        switch (type) {
            case 2:
                return "IMAGE";
            case 3:
                return "VIDEO";
            case 7:
                return "RECORD";
            default:
                return "ETC";
        }
    }

    /**
     * Does the reverse of typeToString with case-sensitive matches, so "image" gives 4. The round
     * trip only holds for 2, 3, 7 and 4, because ETC always returns 4. A null argument throws
     * NullPointerException.
     */
    public static int parseType(String type) {
        if (type.equals("IMAGE"))
            return 2;
        else if (type.equals("VIDEO"))
            return 3;
        else if (type.equals("RECORD"))
            return 7;
        else
            return 4;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public boolean isDeleted() {
        return deleteState == 1;
    }

    public int getDeleteState() {
        return deleteState;
    }

    public void setDeleteState(int deleteState) {
        this.deleteState = deleteState;
    }

    public void setSipKey(String sipKey) {
        this.sipKey = sipKey;
    }

    public int getSipStatus() {
        return sipStatus;
    }

    public String getSipUserKeyReceived() {
        return sipUserKeyReceived;
    }

    public void setSipUserKeyReceived(String sipUserKeyReceived) {
        this.sipUserKeyReceived = sipUserKeyReceived;
    }

    public long getSipDuration() {
        return sipDuration;
    }

    public int getSipType() {
        return sipType;
    }

    /**
     * A message built with the no-arg constructor has type 1 and is not sendable until setType
     * changes it, for example to 2.
     */
    public boolean isSendableType() {
        return getType() != 1
                && getType() != 5
                && getType() != 6
                && getType() != 11
                && getType() != 8
                && getType() != 9;
    }

    /**
     * True when the bookmark flag is positive and has a non-empty key, or when a media path is
     * set. A flag of 1 with an empty key counts only if mediaPath is non-empty.
     */
    public boolean hasMediaPath() {
        return  (isBookmark>0 && !TextUtils.isEmpty(bookmarkKey)) || !TextUtils.isEmpty(mediaPath);
    }

    public boolean isReaded() {
        return isReaded;
    }

    /**
     * The default read mark 1 gives false; 2 and 3 give true.
     */
    public boolean needsMarkAsReaded() {
        return markAsReaded == 2 || markAsReaded == 3;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public int getMarkAsReaded() {
        return markAsReaded;
    }

    public int getThirdPartyId() {
        return thirdPartyId;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setBookmarkKey(String bookmarkKey) {
        this.bookmarkKey = bookmarkKey;
    }

    public String getBookmarkKey() {
        return bookmarkKey;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public int getCountUnreaded() {
        return countUnreaded;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Shares the read-mark field with needsMarkAsReaded, so every message for which this is true
     * also needs marking as read.
     */
    public boolean isVideo() {
        return markAsReaded == 3;
    }

    /**
     * The cache is static, so evicting it drops bitmaps for every Message2 instance at once.
     */
    public static void clearBitmapCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }

    public long getMessageId() {
        return messageId;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getNumber() {
        return number;
    }

    public String getStyle() {
        return style;
    }

    public String getEmoticon() {
        return emoticon;
    }

    /**
     * Treats the literal text "null" like an empty value, so a null emoticon that was turned into
     * text does not count as present.
     */
    public boolean hasEmoticon() {
        return !TextUtils.isEmpty(emoticon) && !"null".equals(emoticon);
    }

    public String getBody() {
        return body;
    }

    public long getCreateDate() {
        return createDate;
    }

    public String getFormat() {
        return format;
    }

    public int getType() {
        return type;
    }

    public String getReadKey() {
        return readKey;
    }

    public void setReadKey(String readKey) {
        this.readKey = readKey;
    }

    public String getUnreadKey() { return unreadKey; }

    public void setUnreadKey(String unreadKey) { this.unreadKey = unreadKey; }

    public String getClientId() {
        return clientId;
    }

    /**
     * A null or empty body is copied to the preview unchanged, so the preview can be null when the
     * body is null.
     */
    public void setBody(String body) {
        // keep a shortened copy of long bodies for previews
        if (!TextUtils.isEmpty(body) && body.length() > 500) {
            // Example: a 750-character body keeps its first 500 characters as the preview and
            // isBodyTruncated becomes true. A body of exactly 500 characters is copied whole.
            this.body_preview = body.substring(0, 500);
        }else {
            this.body_preview = body;
        }
        this.body = body;
    }

    public void setEmoticon(String emoticon) {
        this.emoticon = emoticon;
    }


    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    /**
     * Fills strings with "" and sets type 1 and read mark 1. userKey, style, format, mediaPath,
     * filePath and the numeric ids keep Java defaults (null or 0).
     */
    public Message2() {
        deleteState = 0;
        number = "";
        type = 1;
        body= "";
        body_preview= "";
        readKey = "";
        unreadKey = "";
        clientId = "";
        markAsReaded = 1;
        sendStatus = 0;
        thirdPartyId = 0;
        previewImagePath = "";
        previewUrl= "";
        sipStatus = 0;
        sipKey= "";
        sipType = 0;
        sipUserKeyReceived = "";
        sipDuration = 0;
        emoticon = "";
        isBookmark = 0;
        bookmarkKey = "";
    }

    /**
     * The cursor must already be on a row whose projection includes every listed column;
     * getColumnIndex returns -1 for an absent column. Fields with no column here, such as
     * filePath, mediaPath and the in-memory flags, keep their defaults. Unlike the no-arg
     * constructor, string columns may come back null.
     */
    public Message2(Cursor cursor) {
        messageId = cursor.getLong(cursor.getColumnIndex("msg_id"));
        remoteId = cursor.getLong(cursor.getColumnIndex("msg_rID"));
        userKey = cursor.getString(cursor.getColumnIndex("msg_userKey"));
        number = cursor.getString(cursor.getColumnIndex("msg_numberKey"));
        status = cursor.getInt(cursor.getColumnIndex("msg_status"));
        style = cursor.getString(cursor.getColumnIndex("msg_style"));
        emoticon = cursor.getString(cursor.getColumnIndex("msg_emoticon"));
        // The body is set through setBody rather than directly, so the preview and the truncation
        // check match the loaded body.
        setBody(cursor.getString(cursor.getColumnIndex("msg_body")));
        createDate = cursor.getLong(cursor.getColumnIndex("msg_create_date"));
        format = cursor.getString(cursor.getColumnIndex("msg_format"));
        formatSize = cursor.getInt(cursor.getColumnIndex("msg_format_size"));
        failed = cursor.getInt(cursor.getColumnIndex("msg_failed"));
        type = cursor.getInt(cursor.getColumnIndex("msg_type"));
        readKey = cursor.getString(cursor.getColumnIndex("msg_readed_key"));
        unreadKey = cursor.getString(cursor.getColumnIndex("msg_unreaded_key"));
        countUnreaded = cursor.getInt(cursor.getColumnIndex("msg_count_unreaded"));
        totalUser = cursor.getInt(cursor.getColumnIndex("msg_total_user"));
        markAsReaded = cursor.getInt(cursor.getColumnIndex("msg_mark_as_readed"));
        clientId = cursor.getString(cursor.getColumnIndex("msg_client_id"));
        sendStatus = cursor.getInt(cursor.getColumnIndex("msg_send_status"));
        thirdPartyId = cursor.getInt(cursor.getColumnIndex("msg_third_party_id"));
        deleteState = cursor.getInt(cursor.getColumnIndex("msg_is_deleted"));
        isBookmark = cursor.getInt(cursor.getColumnIndex("msg_is_bookmark"));
        bookmarkKey = cursor.getString(cursor.getColumnIndex("msg_bookmark_key"));
        previewImagePath = cursor.getString(cursor.getColumnIndex("msg_preview_image_path"));
        cursor.getString(cursor.getColumnIndex("msg_preview_desc"));
        cursor.getString(cursor.getColumnIndex("msg_preview_title"));
        previewUrl = cursor.getString(cursor.getColumnIndex("msg_preview_canonicalUrl"));
        sipUserKeyReceived = cursor.getString(cursor.getColumnIndex("msg_sip_user_key_received"));
        sipKey = cursor.getString(cursor.getColumnIndex("msg_sip_key"));
        sipType = cursor.getInt(cursor.getColumnIndex("msg_sip_type"));
        sipStatus = cursor.getInt(cursor.getColumnIndex("msg_sip_status"));
        sipDuration = cursor.getLong(cursor.getColumnIndex("msg_sip_duration"));
    }

    /**
     * Writes the row without msg_id and leaves out the unread count, delete state and preview
     * columns that the Cursor constructor reads, so those values are not carried into the returned
     * ContentValues.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("msg_rID", remoteId);
        values.put("msg_userKey", userKey);
        values.put("msg_numberKey", number);
        values.put("msg_status", status);
        values.put("msg_style", style);
        values.put("msg_emoticon", emoticon);
        values.put("msg_body", body);
        values.put("msg_create_date", createDate);
        values.put("msg_format", format);
        values.put("msg_format_size", formatSize);
        values.put("msg_failed", failed);
        values.put("msg_type", type);
        values.put("msg_readed_key", readKey);
        values.put("msg_unreaded_key", unreadKey);
        values.put("msg_total_user", totalUser);
        values.put("msg_mark_as_readed", markAsReaded);
        values.put("msg_client_id", clientId);
        values.put("msg_send_status", sendStatus);
        values.put("msg_third_party_id", thirdPartyId);
        values.put("msg_sip_key", sipKey);
        values.put("msg_sip_type", sipType);
        values.put("msg_sip_status", sipStatus);
        values.put("msg_sip_user_key_received", sipUserKeyReceived);
        values.put("msg_sip_duration", sipDuration);
        values.put("msg_bookmark_key", bookmarkKey);
        values.put("msg_is_bookmark", isBookmark);
        return values;
    }

    /**
     * Example: joinKey("a", "b") gives "a_b". A null part is formatted as the text "null", so
     * joinKey(null, "b") gives "null_b".
     */
    public static String joinKey(String a, String b) {
        return String.format(Locale.ENGLISH, "%s_%s", a, b);
    }

    static class BitmapCache extends LruCache<String, Bitmap> {

        /**
         * @param maxSize for caches that do not override {@link #sizeOf}, this is
         *                the maximum number of entries in the cache. For all other caches,
         *                this is the maximum sum of the sizes of the entries in this cache.
         */
        BitmapCache(int maxSize) {
            super(maxSize);
        }
    }

    /**
     * Since BitmapCache does not override sizeOf, the limit of 20 counts entries, not bytes.
     */
    private static final BitmapCache bitmapCache = new BitmapCache(20);

    /**
     * Needs both an attached MessageDetail and a third-party id other than -1. The default id of 0
     * passes.
     */
    public boolean isFileValid() {
        return file != null && thirdPartyId != -1;
    }

    /**
     * The limit is 5 × 1024 × 1024 bytes. A file of exactly 5242880 bytes passes, and one more
     * byte fails.
     */
    public boolean isFileSmallEnough() {
        // 5 MB limit
        return file != null && isFileValid()
                && file.getFileSize() <= 5242880L;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setCountUnreaded(int countUnreaded) {
        this.countUnreaded = countUnreaded;
    }

    public void setTotalUser(int totalUser) {
        this.totalUser = totalUser;
    }

    public void setReaded(boolean readed) {
        isReaded = readed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public void setThirdPartyId(int thirdPartyId) {
        this.thirdPartyId = thirdPartyId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getBodyPreview() {
        return this.body_preview;
    }

    /**
     * Compares lengths only. After setBody with 750 characters, 750 > 500 gives true; a body of
     * 500 characters or less gives false because the preview is the same string.
     */
    public boolean isBodyTruncated() {
        return !TextUtils.isEmpty(body) && !TextUtils.isEmpty(body_preview)
                && body.length() > body_preview.length();
    }

    public boolean isThirdPartySent() {
        return thirdPartyId == 1;
    }

    public MessageDetail getFile() {
        return file;
    }

    /**
     * An empty path or the error marker both mean there is no image to show.
     */
    public boolean hasPreviewImage() {
        return !TextUtils.isEmpty(this.previewImagePath)
                && !"ERROR_COULD_NOT_PREVIEW".equals(this.previewImagePath);
    }

    /**
     * A preview was asked for: its image, or the error marker of a failed one, is stored, so it is
     * not asked again.
     */
    public boolean isMarkedRead() {
        return !TextUtils.isEmpty(this.previewImagePath);
    }

    /**
     * True for the error marker, or when either number or filePath is empty. Because the Cursor
     * constructor never sets filePath, a loaded message reports true until setFilePath is called.
     */
    public boolean isPreviewMissing() {
        return "ERROR_COULD_NOT_PREVIEW".equals(this.previewImagePath)
                || TextUtils.isEmpty(this.number)
                || TextUtils.isEmpty(this.filePath);
    }

    public String getPreviewUrl() { return previewUrl; }

    public void setTimestamp(long timeInMillis) {
        this.timestamp = timeInMillis;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Message2)) return false;
        Message2 other = (Message2) obj;
        return other.messageId == messageId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does, which keeps it
        // consistent with equals.
        return (int) (messageId ^ (messageId >>> 32));
    }

    /**
     * Only the listed fields count, so a change to body, status, emoticon or read mark alone
     * returns false. A null argument throws NullPointerException, and a different messageId always
     * returns true.
     */
    public boolean isChanged(Message2 newMessage) {
        return getMessageId() != newMessage.getMessageId()
                || isReaded() != newMessage.isReaded()
                || isEncrypted() != newMessage.isEncrypted()
                || isCancelled() != newMessage.isCancelled()
                || getCreateDate() != newMessage.getCreateDate()
                || getSendStatus() != newMessage.getSendStatus()
                || getType() != newMessage.getType()
                || getSipDuration() != newMessage.getSipDuration();
    }

    // Bookmark time, message kind and file count of messages read from bookmark and talk
    // history lists; these are not columns of the message row. Their room key is kept in
    // thumbnailUrl, where the bookmark list reads it.
    private long bookmarkTime;
    private int messageKind;
    private int fileCount;

    public String getRoomKey() {
        return thumbnailUrl;
    }

    public void setRoomKey(String roomKey) {
        this.thumbnailUrl = roomKey;
    }

    public long getBookmarkTime() {
        return bookmarkTime;
    }

    public void setBookmarkTime(long bookmarkTime) {
        this.bookmarkTime = bookmarkTime;
    }

    public int getMessageKind() {
        return messageKind;
    }

    public void setMessageKind(int messageKind) {
        this.messageKind = messageKind;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * Read mark written to msg_mark_as_readed (1 by default).
     */
    /** The key of the user who sent the message. */
    public String getSenderKey() {
        return userKey;
    }

    /** The message's creation time (msg_create_date). */
    public long getTime() {
        return createDate;
    }

    public String getContent() {
        return body;
    }

    public void setShowProfile(boolean showProfile) {
        this.showProfile = showProfile;
    }

    /**
     * Writes the same flag as setShowProfile, which showSenderName, shouldShowSender and
     * shouldShowName all return.
     */
    public void setFirstInGroup(boolean firstInGroup) {
        setShowProfile(firstInGroup);
    }

    /** The sender's name and photo are shown above this message. */
    public boolean showSenderName() {
        return showProfile;
    }

    public boolean shouldShowSender() {
        return showProfile;
    }

    public boolean shouldShowName() {
        return showProfile;
    }

    public void setGroupEnd(boolean groupEnd) {
        this.groupEnd = groupEnd;
    }

    public boolean isGroupEnd() {
        return groupEnd;
    }

    /** The link found in the body, whose preview is shown (kept as the preview URL). */
    public boolean hasLinkUrl() {
        return !TextUtils.isEmpty(previewUrl);
    }

    /**
     * Shares previewUrl with getPreviewUrl and hasLinkUrl. The Cursor constructor fills it from
     * msg_preview_canonicalUrl, but toContentValues does not write it.
     */
    public void setLinkUrl(String url) {
        this.previewUrl = url;
    }

    /** The keys of the users who read the message (msg_readed_key). */
    public String getReaderKeys() {
        return readKey;
    }

    /**
     * Returns the same countUnreaded field as getCountUnreaded, and setReadCount overwrites it.
     */
    public int getReadCount() {
        return countUnreaded;
    }

    public void setReadCount(int count) {
        this.countUnreaded = count;
    }

    /**
     * Writes the read mark that needsMarkAsReaded and isVideo test and toContentValues saves as
     * msg_mark_as_readed.
     */
    public void setReadFlag(int markAsReaded) {
        this.markAsReaded = markAsReaded;
    }
}
