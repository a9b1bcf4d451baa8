/*
 * Describes the file attached to a message as stored by the message details content provider:
 * local path, size, key, status, server address and port, and HTTP server locations. The Cursor
 * constructor and toContentValues map the same msg_dt_ columns in both directions, except
 * msg_dt_id, which is only read. isFileComplete and findThumbnail check the local file system, and
 * findThumbnail resolves thumbnail paths through FileStorage. One static LRU cache of bitmaps
 * keyed by string is shared by all instances and is emptied by clearThumbnailCache.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.miraria.globalmessenger.FileStorage;

import java.io.File;
import java.util.Locale;

public class MessageDetail {
	public static final Uri messagesUri = Uri.parse("content://com.miraria.bravotalk.messages/messages_details");
	/**
	 * Holds at most 20 bitmaps, since an LruCache that does not override sizeOf counts each entry
	 * as one.
	 */
	private static final ThumbnailCache thumbnailCache = new ThumbnailCache(20);

	private String httpServerFileReceiver;
	private String filePath = "";
	/**
	 * Row id from msg_dt_id; the no-argument constructor leaves it at 0.
	 */
	private long recordId;
	private String fileName = "";
	private String fileKey = "";
	private int status;
	private String address = "";
	private int port;
	/**
	 * Kept as an int flag. isSupportCloudDisk treats only 1 as true, so values such as 2 or -1
	 * count as unsupported.
	 */
	private int supportCloudDisk;
	private long fileSize;
	private String httpServerStoragePath = "";
	private String httpServerFilePath = "";
	private String httpServerFileName = "";
	private String httpServerHostName = "";
	private long fileRecordTime;
	/**
	 * Defaults to true for new objects; the Cursor constructor reads the column as a number and
	 * sets true when it is greater than zero.
	 */
	private boolean hasFile= true;

	static class ThumbnailCache extends LruCache<String, Bitmap> {
		ThumbnailCache(int max) {
			super(max);
		}
	}

	public static void clearThumbnailCache() {
		thumbnailCache.evictAll();
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}

	public void setHttpServerFilePath(String httpServerFilePath) {
		this.httpServerFilePath = httpServerFilePath;
	}

	public void setSupportCloudDisk(int support) {
		this.supportCloudDisk = support;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getHttpServerHostName() {
		return httpServerHostName;
	}

	public String getHttpServerFilePath() {
		return httpServerFilePath;
	}

	/**
	 * Example: a fileSize of 2048 with a 1024-byte file on disk gives false. A missing file, or a
	 * null or empty path, also gives false.
	 */
	public boolean isFileComplete() {
		if (TextUtils.isEmpty(filePath))
			return false;

		File file = new File(filePath);

		return file.exists() && file.length() == fileSize;
	}

	public long getFileRecordTime() {
		return fileRecordTime;
	}

	public boolean isSupportCloudDisk() {
		return supportCloudDisk == 1;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Any id from zero upward counts as valid; a negative id such as -1 does not.
	 */
	public boolean hasValidId() {
		return recordId >= 0;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setHttpServerHostName(String httpServerHostName) {
		this.httpServerHostName = httpServerHostName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setHttpServerFileName(String httpServerFileName) {
		this.httpServerFileName = httpServerFileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getHttpServerFileName() {
		return httpServerFileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public void setHttpServerStoragePath(String httpServerStoragePath) {
		this.httpServerStoragePath = httpServerStoragePath;
	}

	public String getHttpServerStoragePath() {
		return httpServerStoragePath;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public String getHttpServerFileReceiver() {
		return httpServerFileReceiver;
	}

	public void setHttpServerFileReceiver(String httpServerFileReceiver) {
		this.httpServerFileReceiver = httpServerFileReceiver;
	}

	public MessageDetail() {
	}

	public void setFileRecordTime(long fileRecordTime) {
		this.fileRecordTime = fileRecordTime;
	}

	public void setHasFile(boolean hasFile) {
		this.hasFile = hasFile;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put("msg_dt_file_name", fileName);
		values.put("msg_dt_file_key", fileKey);
		values.put("msg_dt_status", status);
		values.put("msg_dt_address", address);
		values.put("msg_dt_port", port);
		values.put("msg_dt_support_clouddisk", supportCloudDisk);
		values.put("msg_dt_file_size", fileSize);
		values.put("msg_dt_file_path", filePath);
		values.put("msg_dt_http_server_storage_path", httpServerStoragePath);
		values.put("msg_dt_http_server_file_name", httpServerFileName);
		values.put("msg_dt_http_server_file_path", httpServerFilePath);
		values.put("msg_dt_http_server_host_name", httpServerHostName);
		values.put("msg_dt_http_server_file_receiver", httpServerFileReceiver);
		values.put("msg_dt_has_file",hasFile);

		// A zero or negative time is left out of the values, so the column is not written by an
		// update or an insert made with them.
		if (fileRecordTime > 0)
			values.put("msg_dt_file_record_time", fileRecordTime);

		return values;
	}

	public MessageDetail(Cursor cursor) {
		recordId = cursor.getLong(cursor.getColumnIndex("msg_dt_id"));
		fileName = cursor.getString(cursor.getColumnIndex("msg_dt_file_name"));
		fileKey = cursor.getString(cursor.getColumnIndex("msg_dt_file_key"));
		status = cursor.getInt(cursor.getColumnIndex("msg_dt_status"));
		address = cursor.getString(cursor.getColumnIndex("msg_dt_address"));
		port = cursor.getInt(cursor.getColumnIndex("msg_dt_port"));
		supportCloudDisk = cursor.getInt(cursor.getColumnIndex("msg_dt_support_clouddisk"));
		fileSize = cursor.getLong(cursor.getColumnIndex("msg_dt_file_size"));
		filePath = cursor.getString(cursor.getColumnIndex("msg_dt_file_path"));
		httpServerStoragePath = cursor.getString(cursor.getColumnIndex("msg_dt_http_server_storage_path"));
		httpServerFilePath = cursor.getString(cursor.getColumnIndex("msg_dt_http_server_file_path"));
		httpServerFileName = cursor.getString(cursor.getColumnIndex("msg_dt_http_server_file_name"));
		httpServerHostName = cursor.getString(cursor.getColumnIndex("msg_dt_http_server_host_name"));
		httpServerFileReceiver = cursor.getString(cursor.getColumnIndex("msg_dt_http_server_file_receiver"));
		fileRecordTime = cursor.getLong(cursor.getColumnIndex("msg_dt_file_record_time"));
		// Any stored value above zero becomes true, and zero or below becomes false.
		hasFile = cursor.getInt(cursor.getColumnIndex("msg_dt_has_file"))>0;
	}

	// Looks up the thumbnail by file key first, then by "<messageId>_<thumbSize>".
	public File findThumbnail(Context context, String messageId, String thumbSize) {
		String thumbnailKey = FileStorage.resolveFilesSubPath(context, getFileKey(), "thumb");
		File file = new File(thumbnailKey);

		if (!file.exists()) {
			// A null or empty thumbSize becomes "", so message id "42" gives the key "42_".
			String tmpThumbSize = TextUtils.isEmpty(thumbSize) ? "" : thumbSize;
			thumbnailKey = FileStorage.resolveFilesSubPath(context, String.format(Locale.ENGLISH, "%s_%s", messageId, tmpThumbSize), "thumb");
			file = new File(thumbnailKey);
			// Returns null only when neither the file-key path nor the message-id path exists.
			if (!file.exists())
				return null;
		}

		return file;
	}

	/**
	 * Builds the same "<messageId>_<thumbSize>" key as the fallback lookup in findThumbnail, but
	 * passes thumbSize unchanged, so a null size gives "42_null" rather than "42_".
	 */
	public static String formatThumbnailKey(String messageId, String thumbSize) {
		return String.format(java.util.Locale.ENGLISH, "%s_%s", messageId, thumbSize);
	}
}
