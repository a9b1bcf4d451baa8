/*
 * Requests an upload for a local file. The constructor records the file details and, when the
 * session supports the SENDFILE_CLIENT_KEY API and an account is active, inserts a sending file
 * message unless one for the room and client key already exists. toXmlBody then builds a
 * FILE/HTTPFILEREQ element with HTML-encoded attributes, plus a Base64 JPEG thumbnail for image
 * and video files. FileResponseParser reads the first HTTPFILERES element of a reply, from a
 * string or a file, into a ProfileDataPacket; malformed XML and read errors are swallowed.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.miraria.core.util.BitmapUtils;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.ImageHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.List;

import app.messenger.AccountStore;
import app.messenger.ChatDataAccess;
import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileRequestPacket extends XmlMessage {

	private String roomKey, filePath, fileName, fileType, clientKey;

	private List<String> receiverKeys;

	/**
	 * Held weakly, so the packet does not keep the Context reachable; once it is cleared,
	 * buildThumbnail falls back to a 250 pixel bound.
	 */
	private WeakReference<Context> contextRef;

	/**
	 * fileSize is always written as SIZE; recordingTime is written as RECORDINGTIME only when
	 * greater than zero.
	 */
	private long fileSize, recordingTime;

	public FileRequestPacket(Context context, String roomKey, String filePath, String fileName, String fileType,
							 List<String> receiverKeys, long fileSize, long recordingTime, String clientKey) {
		this.contextRef = new WeakReference<Context>(context);
		this.roomKey = roomKey;
		this.filePath = filePath;
		this.fileName = fileName;
		this.receiverKeys = receiverKeys;
		this.fileSize = fileSize;
		this.fileType = fileType;
		this.recordingTime = recordingTime;
		this.clientKey = clientKey;
		// The local insert happens at construction, so creating a packet writes through
		// ChatDataAccess even if toXmlBody is never called.
		if (SessionUtil.hasSupportApi(context, "SENDFILE_CLIENT_KEY")) {
			Account account = AccountStore.findActive(context);
			if (account != null) {
				// A true result means a sending message for this room, client key and user already
				// exists, so the file row is not inserted a second time.
				boolean exist = ChatDataAccess.getInstance().insertSendingMessageWithoutDuplicate(context, roomKey, clientKey, account.getUserKey());
				if (!exist) {
					// The version column is 2 on a server of version one (the second protocol), otherwise 1.
					int version = MessengerCenterService.isServerVersionOne(context) ? 2 : 1;
					ChatDataAccess.getInstance().insertFileMessage(context, roomKey, clientKey, account.getUserKey(), filePath, fileName, fileSize, fileType, version, 2);
				}
			}
		}
	}

	/**
	 * Returns a Base64 JPEG at quality 50 for the IMAGE and VIDEO categories. It returns an empty
	 * string for any other category, or when decoding or compression gives null. Base64.DEFAULT
	 * breaks the output into lines, and those line breaks end up inside the THUMBNAIL text.
	 */
	private String buildThumbnail() {
		String type = FileTypeUtil.getFileCategory(fileName);
		if (type.equals("IMAGE")) {
			// The bound is square: 250 by 250 unless the context is still reachable, in which case
			// the chat preview width is used for both sides.
			int size = 250;
			if (contextRef.get() != null) {
				size = ImageHelper.getChatPreviewWidth(contextRef.get());
			}

			Bitmap bitmap = BitmapUtils.decodeScaledRotatedFile(filePath, size, size);

			if (bitmap != null) {
				byte[] bitmapData = BitmapUtils.compressToJpegBytes(bitmap, 50);
				if (bitmapData != null) {
					return Base64.encodeToString(bitmapData, Base64.DEFAULT);
				} else {
					bitmap.recycle();
				}
			}
		} else if (type.equals("VIDEO")) {
			// MICRO_KIND asks the platform for its smallest video thumbnail; a null bitmap leads
			// to an empty thumbnail.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
			if (bitmap != null) {
				byte[] bitmapData = BitmapUtils.compressToJpegBytes(bitmap, 50);
				if (bitmapData != null) {
					return Base64.encodeToString(bitmapData, Base64.DEFAULT);
				} else {
					bitmap.recycle();
				}
			}
		}
		// Reached for non-media categories and for every null result, so THUMBNAIL is then written
		// empty.
		return "";
	}

	@Override
	public String toXmlBody() {

		// Built before the request text; for an image or video this reads and decodes the file on
		// the calling thread.
		String thumb = buildThumbnail();

		StringBuilder xml = new StringBuilder();
		xml.append("<FILE>");
		xml.append("<HTTPFILEREQ ");
		xml.append("SIZE=\"").append(fileSize).append("\" ");
		// escapeAttr HTML-encodes quotes, ampersands and angle brackets so they cannot end the
		// attribute. A null value comes back as null, which StringBuilder appends as the text
		// null.
		xml.append("ROOMKEY=\"").append(escapeAttr(roomKey)).append("\" ");
		xml.append("FILETYPE=\"").append(escapeAttr(fileType)).append("\" ");
		xml.append("PATH=\"").append(escapeAttr(filePath)).append("\" ");
		xml.append("NAME=\"").append(escapeAttr(fileName)).append("\" ");
		xml.append("CLIENTKEY=\"").append(escapeAttr(clientKey)).append("\" ");
		xml.append("RECVER=\"");
		// Each key is followed by a pipe: keys a and b give the RECVER value a|b|, and an empty
		// list gives an empty value.
		for (String receiverKey : receiverKeys) {
			xml.append(escapeAttr(receiverKey)).append("|");
		}
		xml.append("\"");
		if(recordingTime>0) xml.append(" RECORDINGTIME=\"").append(recordingTime).append("\"");
		xml.append(">");
		xml.append("</HTTPFILEREQ>");
		xml.append("<THUMBNAIL>");
		xml.append(thumb);
		xml.append("</THUMBNAIL>");
		xml.append("</FILE>");

		return xml.toString();
	}

	private static String escapeAttr(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Maps HTTPFILERES attributes onto ProfileDataPacket setters that mostly differ from the
	 * attribute names. RESULT becomes the status code and TIME the create time. STORAGEPATH goes
	 * to nickname, ROOMKEY to position, NAME to phone number and RECORDINGTIME to update time.
	 * RECVER goes to department, SERVERFILENAME to avatar URL and CLIENTKEY to user name. NUMBER,
	 * SIZE, PATH and FILEKEY go to their matching fields.
	 */
	public static class FileResponseParser implements ResponseParser<ProfileDataPacket> {

		@Override
		public ProfileDataPacket parse(String xmlStr) {
            String xmlRoot = "HTTPFILERES";
            String xmlTagTime = "TIME";
            String xmlTagResult = "RESULT";
            String xmlTagPath = "STORAGEPATH";
            String xmlTagNumber = "NUMBER";
            String xmlTagSize = "SIZE";
            String xmlTagRoomKey = "ROOMKEY";
            String xmlTagPARAM = "PATH";
            String xmlTagNick = "NAME";
            String xmlTagRECORDINGTIME = "RECORDINGTIME";
            String xmlTagFileKey = "FILEKEY";
            String xmlTagRecver = "RECVER";
            String xmlTagServerfilename = "SERVERFILENAME";
            String xmlTagClientKey = "CLIENTKEY";

			ProfileDataPacket packet = new ProfileDataPacket();

			boolean done = false;
			StringReader stringReader = null;
			try {
				stringReader = new StringReader(xmlStr);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(stringReader);

				// Ends at the first HTTPFILERES start tag or at end of document; other elements
				// are skipped, so a reply without that tag returns an unfilled packet.
				while (!done) {
					int eventType = parser.next();
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (xmlRoot.equals(parser.getName())) {
								// A missing RESULT or TIME gives 0. Non-numeric TIME or SIZE makes
								// Long.parseLong throw NumberFormatException, which the catch
								// blocks below do not handle.
								packet.setStatusCode(parseIntSafe(parser.getAttributeValue(null, xmlTagResult)));
								packet.setCreateTime(parseLongSafe(parser.getAttributeValue(null, xmlTagTime)));
								packet.setNickname(parser.getAttributeValue(null, xmlTagPath));
								packet.setNumber(parser.getAttributeValue(null, xmlTagNumber));
								packet.setSize(parseLongSafe(parser.getAttributeValue(null, xmlTagSize)));
								packet.setPosition(parser.getAttributeValue(null, xmlTagRoomKey));
								packet.setPath(parser.getAttributeValue(null, xmlTagPARAM));
								packet.setPhoneNumber(parser.getAttributeValue(null, xmlTagNick));
								// A missing or unparsable RECORDINGTIME becomes -1, not 0.
								packet.setUpdateTime(parseLongOrDefault(parser.getAttributeValue(null, xmlTagRECORDINGTIME)));
								packet.setFileKey(parser.getAttributeValue(null, xmlTagFileKey));
								packet.setDepartment(parser.getAttributeValue(null, xmlTagRecver));
								packet.setAvatarUrl(parser.getAttributeValue(null, xmlTagServerfilename));
								packet.setUserName(parser.getAttributeValue(null, xmlTagClientKey));
								done = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							done = true;
							break;
					}
				}
			} catch (XmlPullParserException e) {

			} catch (IOException e) {

			} finally {
				if (stringReader != null) {
					stringReader.close();
				}
			}
			// Also returned after a swallowed XML or I/O error, carrying the fields set before it.
			return packet;
		}

		@Override
		public ProfileDataPacket parse(File xmlFile) throws IOException {
            String xmlRoot = "HTTPFILERES";
            String xmlTagTime = "TIME";
            String xmlTagResult = "RESULT";
            String xmlTagPath = "STORAGEPATH";
            String xmlTagNumber = "NUMBER";
            String xmlTagSize = "SIZE";
            String xmlTagRoomKey = "ROOMKEY";
            String xmlTagPARAM = "PATH";
            String xmlTagNick = "NAME";
            String xmlTagRECORDINGTIME = "RECORDINGTIME";
            String xmlTagFileKey = "FILEKEY";
            String xmlTagRecver = "RECVER";
            String xmlTagServerfilename = "SERVERFILENAME";
            String xmlTagClientKey = "CLIENTKEY";

			ProfileDataPacket packet = new ProfileDataPacket();

			boolean done = false;
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(xmlFile);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fileReader);

				while (!done) {
					int eventType = parser.next();
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (xmlRoot.equals(parser.getName())) {
								packet.setStatusCode(parseIntSafe(parser.getAttributeValue(null, xmlTagResult)));
								packet.setCreateTime(parseLongSafe(parser.getAttributeValue(null, xmlTagTime)));
								packet.setNickname(parser.getAttributeValue(null, xmlTagPath));
								packet.setNumber(parser.getAttributeValue(null, xmlTagNumber));
								packet.setSize(parseLongSafe(parser.getAttributeValue(null, xmlTagSize)));
								packet.setPosition(parser.getAttributeValue(null, xmlTagRoomKey));
								packet.setPath(parser.getAttributeValue(null, xmlTagPARAM));
								packet.setPhoneNumber(parser.getAttributeValue(null, xmlTagNick));
								packet.setUpdateTime(parseLongOrDefault(parser.getAttributeValue(null, xmlTagRECORDINGTIME)));
								packet.setFileKey(parser.getAttributeValue(null, xmlTagFileKey));
								packet.setDepartment(parser.getAttributeValue(null, xmlTagRecver));
								packet.setAvatarUrl(parser.getAttributeValue(null, xmlTagServerfilename));
								packet.setUserName(parser.getAttributeValue(null, xmlTagClientKey));
								done = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							done = true;
							break;
					}
				}
			} catch (XmlPullParserException e) {

			} catch (IOException e) {

			} finally {
				if (fileReader != null) {
					fileReader.close();
				}
			}

			return packet;
		}

		/**
		 * Null, empty or non-integer text gives 0: the text 7 gives 7, and 7a gives 0.
		 */
		private int parseIntSafe(String value) {
			if (TextUtils.isEmpty(value)) return 0;
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return 0;
			}
		}

		/**
		 * Only null or empty text maps to 0; other non-numeric text throws NumberFormatException.
		 */
		private long parseLongSafe(String value) {
			return TextUtils.isEmpty(value) ? 0l : Long.parseLong(value);
		}

		/**
		 * defVal is overwritten only after a successful parse, so null, empty or bad text all
		 * return -1: 1500 gives 1500, abc gives -1.
		 */
		private long parseLongOrDefault(String value) {
			long defVal = -1;
			try {
				if (TextUtils.isEmpty(value)) return defVal;
				defVal = Long.parseLong(value);
			} catch (Exception e) {
			}
			return defVal;
		}
	}

}
