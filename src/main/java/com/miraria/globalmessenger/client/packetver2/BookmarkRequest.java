/*
 * Builds the body of a bookmark-list request for a room and turns the server's XML reply into a
 * FolderContents result. toXmlBody writes one USER/BOOKMARKLIST element that carries the room key,
 * last time and count, with the sort order fixed to DESC. The nested parser reads the reply with a
 * pull parser. It copies the BOOKMARKLIST attributes into the result header, puts TALK elements
 * into the folders vector and six kinds of file element into the files vector, and attaches
 * THUMBNAIL text as bytes to the file message built last. Each item's bookmark time also goes
 * through updateEarliestTime, which keeps the smallest one in the result's name, and the two parse
 * overloads differ only in reading from a string or from a file.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Outgoing message that asks for the bookmarks of one room, newest first, bounded by a time and a
 * count; its reply is read by the nested BookmarkListParser.
 */
public class BookmarkRequest extends XmlMessage {

	/**
	 * Written as the ROOMKEY attribute; a null key is sent as an empty attribute rather than the
	 * text "null".
	 */
	private String roomKey;
	/**
	 * Written as the COUNT attribute with no range check, so zero or a negative value goes out as
	 * given.
	 */
	private int count;
	/**
	 * Written as the LASTTIME attribute as a plain decimal long.
	 */
	private long lastTime;
	
	/**
	 * The parameters come in the order key, time, count, which differs from the field order, so
	 * callers must pass the time before the count.
	 */
	public BookmarkRequest(String roomKey,long lastTime,int count){
		super();
		
		this.roomKey = roomKey;
		this.count = count;
		this.lastTime = lastTime;
	}
	
	/**
	 * Appends the attributes in a fixed order; for example, key "R1", time 0 and count 20 produce
	 * USER wrapping BOOKMARKLIST with ROOMKEY="R1" LASTTIME="0" COUNT="20" SORT="DESC" and an
	 * empty body.
	 */
	@Override
	public String toXmlBody() {
		StringBuffer buff = new StringBuffer();
		buff.append("<USER>")
		.append("<BOOKMARKLIST ROOMKEY=\"").append(roomKey == null ? "" : roomKey)
		.append("\" ")
		.append("LASTTIME=\"").append(lastTime)
		.append("\" ")
		.append("COUNT=\"").append(count)
		.append("\" ")
		.append("SORT=\"").append("DESC")
		.append("\">")
		.append("</BOOKMARKLIST>")
		.append("</USER>");
		
		return buff.toString();
	}
    
	/**
	 * Stateless parser for the bookmark-list reply; both overloads build a fresh FolderContents
	 * and fresh vectors on each call, so one instance can be reused.
	 */
	public static class BookmarkListParser implements ResponseParser<FolderContents> {
		/**
		 * Reads the reply held in a string; parse errors from the pull parser end the walk early
		 * and return whatever was collected up to that point.
		 */
		@Override
		public FolderContents parse(String xml) {
			// Its name starts out empty, which updateEarliestTime relies on to tell the first item
			// from the rest.
			FolderContents folderContens = new FolderContents();
			// Holds only TALK items, which become plain text messages.
			Vector<Message2> folders = new Vector<Message2>();
			// Holds every file-kind item, whether it is sent, received, cloud or HTTP.
			Vector<Message2> files = new Vector<Message2>();
			// Declared outside the loop so that a later THUMBNAIL tag can reach the file message
			// built by the element before it; TALK items use their own local and are never the
			// target.
			Message2 message2 = null;
			StringReader reader = null;
			try {
				reader = new StringReader(xml);
				XmlPullParser parser = Xml.newPullParser();
				// With namespace processing off, getName returns the raw tag name and attributes
				// are looked up with a null namespace, as every call below does.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
				parser.setInput(reader);
				int state;
				boolean done = false;
				// The walk stops at the BOOKMARKLIST end tag or at the end of the document, so any
				// content after the closing list tag is never read.
				while (!done) {
					state = parser.next();
					if (state == XmlPullParser.START_TAG) {
						 // The header fills in the folder key and count; an empty or missing COUNT
						 // becomes 0, while a non-numeric one throws NumberFormatException, which
						 // neither catch clause handles.
						 if ("BOOKMARKLIST".equals(parser.getName())) {
							folderContens.setFolderKey(parser.getAttributeValue((String) null, "ROOMKEY"));
							String count = parser.getAttributeValue((String) null, "COUNT");
							if(!TextUtils.isEmpty(count)){
							 folderContens.setCount(Integer.parseInt(count));
							}else{
							folderContens.setCount(0);
							}	
						}else if("TALK".equals(parser.getName())){
							// A text bookmark takes its sender from USERKEY and its body from the
							// element text.
							Message2 message = new Message2();
							message.setUserKey(parser.getAttributeValue((String)null,"USERKEY"));
								message.setNumber(parser.getAttributeValue((String)null,"NUMBER"));
								message.setRoomKey(parser.getAttributeValue((String)null,"ROOMKEY"));
								message.setMediaPath(parser.getAttributeValue((String)null,"KEY"));
								message.setCreateDate(TimeUtils.parseTimestamp(
										parser.getAttributeValue((String)null,"TIME")));

								String bookmarkTime = parser.getAttributeValue((String)null,"CREATE_TIME_BOOKMARK");
								message.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
								this.updateEarliestTime(folderContens, bookmarkTime);

								// nextText returns the element's text and leaves the parser on the
								// TALK end tag; if the element holds a child tag, the pull parser
								// throws XmlPullParserException, which ends the walk with the
								// items gathered so far.
								message.setBody(parser.nextText());
								folders.add(message);
						}else if("FILESEND".equals(parser.getName())){
							// A file this user sent; no sender key is read, unlike the receive
							// kinds.
							message2 = new Message2();
							
							String timeStamp = parser.getAttributeValue((String)null,"TIME");
							
							message2.setRoomKey(parser.getAttributeValue((String)null,"ROOMKEY"));
							String bookmarkTime = parser.getAttributeValue((String)null,"CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							message2.setMediaPath(parser.getAttributeValue((String)null,"KEY"));
							message2.setCreateDate(TimeUtils.parseTimestamp(timeStamp));
							message2.setBody(parser.getAttributeValue((String)null,"FILENAME"));
							message2.setNumber(parser.getAttributeValue((String)null,"NUMBER"));
							// Every file kind sets message kind 1; TALK items never set it.
							message2.setMessageKind(1);
							message2.setType(Message2.parseType(parser.getAttributeValue((String)null,"FILETYPE")));
							
							MessageDetail message3 = new MessageDetail();
							
							// A missing or unreadable CLOUDDISK value becomes 0 through
							// parseCount.
							message3.setSupportCloudDisk(parseCount(parser.getAttributeValue((String)null,"CLOUDDISK")));
							message3.setFileName(parser.getAttributeValue((String)null,"FILENAME"));
							message3.setFileKey(parser.getAttributeValue((String)null,"FILEKEY"));
							// FILESIZE is parsed without a fallback, so a missing or non-numeric
							// size throws NumberFormatException out of parse.
							message3.setFileSize(Long.parseLong(parser.getAttributeValue((String)null,"FILESIZE")));
							// The send kinds (FILESEND, CLOUDSEND, HTTPFILESEND) set status 8 and
							// the receive kinds set status 0.
							message3.setStatus(8);
							message3.setAddress(parser.getAttributeValue((String)null,"IP"));
							message3.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String)null,"RECORDINGTIME")));
							message3.setHasFile(parseFlag(
									parser.getAttributeValue((String)null,"HASFILE")));
							// An empty or missing PORT becomes 0 here, whereas the FILEREV branch
							// parses PORT with no fallback.
							String port = parser.getAttributeValue((String)null,"PORT");
							if(TextUtils.isEmpty(port)){
								message3.setPort(0);
							}else{
								message3.setPort(Integer.parseInt(port));
							}
							message2.setFile(message3);
							files.add(message2);
						}else if("FILEREV".equals(parser.getName())){
							
								// A file received by this user; its sender comes from SENDUSERKEY.
								message2 = new Message2();
								String timeStamp = parser.getAttributeValue((String) null, "TIME");
								message2.setRoomKey(parser.getAttributeValue((String) null, "ROOMKEY"));

								String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
								message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);

								message2.setMediaPath(parser.getAttributeValue((String) null, "KEY"));
								message2.setCreateDate(TimeUtils.parseTimestamp(timeStamp));
								message2.setUserKey(parser.getAttributeValue((String) null,"SENDUSERKEY"));
								message2.setNumber(parser.getAttributeValue((String) null,"NUMBER"));
								message2.setBody(parser.getAttributeValue((String) null,"FILENAME"));
								message2.setMessageKind(1);
								message2.setType(Message2.parseType(parser.getAttributeValue((String) null, "FILETYPE")));

								MessageDetail file = new MessageDetail();
								file.setSupportCloudDisk(parseCount(parser.getAttributeValue((String) null, "CLOUDDISK")));
								file.setFileName(parser.getAttributeValue((String) null, "FILENAME"));
								file.setFileKey(parser.getAttributeValue((String) null, "FILEKEY"));
								file.setAddress(parser.getAttributeValue((String) null, "IP"));
								// PORT is parsed directly, so a missing port throws
								// NumberFormatException out of parse.
								file.setPort(Integer.parseInt(parser.getAttributeValue(
										(String) null, "PORT")));
								file.setFileSize(Long.parseLong(parser.getAttributeValue(
										(String) null, "FILESIZE")));
								file.setStatus(0);
								file.setFileRecordTime(parseLongOrDefault(
										parser.getAttributeValue((String) null, "RECORDINGTIME")));
								file.setHasFile(parseFlag(
										parser.getAttributeValue((String) null, "HASFILE")));
								message2.setFile(file);
								files.add(message2);
							
						} else if ("CLOUDREV".equals(parser.getName())) {
							// A received cloud file keeps its URL in the detail's address field
							// and reads neither FILEKEY nor CLOUDDISK.
							message2 = new Message2();
							message2.setCreateDate(TimeUtils.parseTimestamp(parser.getAttributeValue((String) null, "TIME")));
							message2.setRoomKey(parser.getAttributeValue((String) null, "ROOMKEY"));
							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							message2.setMediaPath(parser.getAttributeValue((String) null, "KEY"));
							message2.setUserKey(parser.getAttributeValue((String) null,"SENDUSERKEY"));
							message2.setNumber(parser.getAttributeValue((String) null,"NUMBER"));
							message2.setBody(parser.getAttributeValue((String) null,"FILENAME"));
							message2.setMessageKind(1);
							// Third-party id 1 marks the two cloud kinds; the two HTTP kinds use
							// 2, and the plain file kinds leave it unset.
							message2.setThirdPartyId(1);
							message2.setType(Message2.parseType(parser.getAttributeValue((String) null, "FILETYPE")));
							MessageDetail message3 = new MessageDetail();
							message3.setFileName(parser.getAttributeValue((String) null,"FILENAME"));
							message3.setAddress(parser.getAttributeValue((String) null,"URL"));
							message3.setFileSize(Long.parseLong(parser.getAttributeValue((String) null,"FILESIZE")));
							message3.setStatus(0);
							message3.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							message3.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));
							message2.setFile(message3);
							files.add(message2);
						} else if ("CLOUDSEND".equals(parser.getName())) {
							// A sent cloud file, read like CLOUDREV except that it has no sender
							// key and uses the send status.
							message2 = new Message2();
							message2.setCreateDate(TimeUtils.parseTimestamp(parser.getAttributeValue((String) null, "TIME")));
							message2.setRoomKey(parser.getAttributeValue((String) null, "ROOMKEY"));
							
							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							message2.setMediaPath(parser.getAttributeValue((String) null, "KEY"));
							message2.setBody(parser.getAttributeValue((String) null,"FILENAME"));
							message2.setNumber(parser.getAttributeValue((String) null,"NUMBER"));
							message2.setMessageKind(1);
							message2.setThirdPartyId(1);
							message2.setType(Message2.parseType(parser.getAttributeValue((String) null, "FILETYPE")));
							
							// Only name, size, URL, recording time and file flag are filled in;
							// the port and file key stay at their defaults.
							MessageDetail messageDetail = new MessageDetail();
							messageDetail.setFileName(parser.getAttributeValue((String) null, "FILENAME"));
							messageDetail.setFileSize(Long.parseLong(parser.getAttributeValue((String) null,"FILESIZE")));
							messageDetail.setStatus(8);
							messageDetail.setAddress(parser.getAttributeValue((String) null, "URL"));
							messageDetail.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							messageDetail.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));
							message2.setFile(messageDetail);
							files.add(message2);
						} else if ("HTTPFILESEND".equals(parser.getName())) {
							// The detail is built before the message so that its file name is
							// already there for the file-type fallback below.
							MessageDetail file = new MessageDetail();
							file.setSupportCloudDisk(parseCount(parser.getAttributeValue((String) null, "CLOUDDISK")));
							file.setFileKey(parser.getAttributeValue((String) null,"FILEKEY"));
							file.setFileName(parser.getAttributeValue((String) null,"FILENAME"));
							file.setFileSize(Long.parseLong(parser.getAttributeValue((String) null,"FILESIZE")));
							file.setHttpServerHostName(parser.getAttributeValue((String) null,"HOSTNAME"));
							// Only the send variant records REVUSERKEY as the receiver on the HTTP
							// server.
							file.setHttpServerFileReceiver(parser.getAttributeValue((String) null,"REVUSERKEY"));
							// A missing server file name or path is stored as an empty string, so
							// these two fields are never null.
							file.setHttpServerFileName(nullToEmpty(parser.getAttributeValue((String) null,"SERVERFILENAME")));
							file.setHttpServerStoragePath(nullToEmpty(parser.getAttributeValue((String) null,"SERVERFILEPATH")));
							file.setStatus(8);
							file.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							file.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));

							message2 = new Message2();
							// When FILETYPE is missing or empty, the type comes from FileTypeUtil
							// applied to the file name.
							String fileType = parser.getAttributeValue((String) null,"FILETYPE");
							if (TextUtils.isEmpty(fileType)) {
								fileType = FileTypeUtil.getFileCategory(file.getFileName());
							}
							message2.setRoomKey(parser.getAttributeValue((String) null,"ROOMKEY"));
							message2.setMediaPath(parser.getAttributeValue((String) null,"KEY"));
							message2.setType(Message2.parseType(fileType));
							message2.setNumber(parser.getAttributeValue((String) null,"NUMBER"));
							message2.setCreateDate(TimeUtils.parseTimestamp(
									parser.getAttributeValue((String) null, "TIME")));

							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							
							message2.setBody(parser.getAttributeValue((String) null,"FILENAME"));
							message2.setMessageKind(1);
							// Third-party id 2 marks files moved through an HTTP server.
							message2.setThirdPartyId(2);
							message2.setFile(file);
							
							files.add(message2);
						} else if ("HTTPFILEREV".equals(parser.getName())) {
							// A received HTTP file, read like HTTPFILESEND but without a receiver
							// field and with the sender taken from SENDUSERKEY.
							MessageDetail file = new MessageDetail();
							file.setSupportCloudDisk(parseCount(parser.getAttributeValue((String) null, "CLOUDDISK")));
							file.setFileKey(parser.getAttributeValue((String) null,"FILEKEY"));
							file.setFileName(parser.getAttributeValue((String) null,"FILENAME"));
							file.setFileSize(Long.parseLong(parser.getAttributeValue((String) null,"FILESIZE")));
							file.setHttpServerHostName(parser.getAttributeValue((String) null,"HOSTNAME"));
							file.setHttpServerFileName(nullToEmpty(parser.getAttributeValue((String) null,"SERVERFILENAME")));
							file.setHttpServerStoragePath(nullToEmpty(parser.getAttributeValue((String) null,"SERVERFILEPATH")));
							file.setStatus(0);
							file.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							file.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));

							message2 = new Message2();
							String fileType = parser.getAttributeValue((String) null,
									"FILETYPE");
							// Uses the same file-name fallback as the send variant when FILETYPE
							// is absent.
							if (TextUtils.isEmpty(fileType)) {
								fileType = FileTypeUtil.getFileCategory(file.getFileName());
							}
							message2.setRoomKey(parser.getAttributeValue((String) null,
									"ROOMKEY"));
							message2.setMediaPath(parser.getAttributeValue((String) null,
									"KEY"));
							message2.setType(Message2.parseType(fileType));
							message2.setNumber(parser.getAttributeValue((String) null,
									"NUMBER"));
							message2.setUserKey(parser.getAttributeValue((String) null,
									"SENDUSERKEY"));
							message2.setCreateDate(TimeUtils.parseTimestamp(
									parser.getAttributeValue((String) null, "TIME")));

							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							
							message2.setBody(parser.getAttributeValue((String) null,
									"FILENAME"));
							message2.setMessageKind(1);
							message2.setThirdPartyId(2);
							message2.setFile(file);
							
							files.add(message2);
						} else if ("THUMBNAIL".equals(parser.getName())) {
							// The thumbnail text is read up to its end tag; empty text clears the
							// payload, and any other text is turned into bytes by HangulViewUtils
							// and stored on the last file message.
							String buf = parser.nextText();
							if (TextUtils.isEmpty(buf)) {
								message2.setPayload((byte[]) null);
							} else {
								message2.setPayload(HangulViewUtils.toBytes(buf));
							}
						}

					} else if (state == XmlPullParser.END_TAG) {
						// Only the closing list tag ends the loop; end tags of items inside the
						// list are passed over.
						if ("BOOKMARKLIST".equals(parser.getName())) {
							done = true;
						}
					} else if (state == XmlPullParser.END_DOCUMENT) {
						// Stops a reply that never closes BOOKMARKLIST from looping past the end
						// of the input.
						done = true;
					}
				}
			} catch (XmlPullParserException e) {
				// malformed input: keep what was parsed so far
			} catch (IOException e) {
				// read failure: keep what was parsed so far
			} finally {
				// The reader is null only when the constructor itself failed, so the check keeps
				// the finally block from throwing.
				if (reader != null) {
					reader.close();
				}
			}
			
			// The vectors are attached after the try, so a reply cut short by a parse error still
			// yields the items read before the failure.
			folderContens.setFiles(files);
			folderContens.setFolders(folders);
			return folderContens;
		}

		// Replaces the stored value when it is empty or later than the given bookmark time.
		private void updateEarliestTime(FolderContents folderContens,
				String bookmarkTime) {
			// The first item sets the name; after that the name changes only when its numeric
			// value is greater than the item's time, so it ends as the earliest bookmark time.
			if(TextUtils.isEmpty(folderContens.getName())){
				// The first item stores its bookmark time as is; a null time is stored too and
				// still reads as empty on the next call.
				folderContens.setName(bookmarkTime);
			} else {
				// The stored time is parsed as a long and compared with the bookmark time, so a
				// bookmark time that is not a whole number throws NumberFormatException, which no
				// catch clause here handles.
				long temp = Long.parseLong(folderContens.getName());
				// For bookmark times "300", "100" and "200" in that order, the name goes from
				// "300" to "100" and then stays "100", because 100 is not greater than 200.
				if(temp > Long.parseLong(bookmarkTime)){
					folderContens.setName(bookmarkTime);
				}
			}
		}

		/**
		 * Reads the reply from a file with the same rules as the string overload; a missing file
		 * raises FileNotFoundException, which the IOException catch absorbs into an empty result,
		 * so the declared IOException can only come from closing the reader.
		 */
		@Override
		public FolderContents parse(File xmlFile) throws IOException {
			FolderContents folderContens = new FolderContents();
			Vector<Message2> folders = new Vector<Message2>();
			Vector<Message2> files = new Vector<Message2>();
			Message2 message2 = null;
			FileReader reader = null;
			try {
				// Opening the file inside the try places a failed open under the same catch as
				// read errors.
				reader = new FileReader(xmlFile);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);

				int state;
				boolean done = false;
				while (!done) {
					state = parser.next();
					if (state == XmlPullParser.START_TAG) {
						if ("BOOKMARKLIST".equals(parser.getName())) {
							folderContens.setFolderKey(parser.getAttributeValue(
									(String) null, "ROOMKEY"));
							String count = parser.getAttributeValue((String) null, "COUNT");
							if(!TextUtils.isEmpty(count)){
							 // As in the string overload, an empty count becomes 0 and a
							 // non-numeric count throws out of parse.
							 folderContens.setCount(Integer.parseInt(count));
							}else{
							folderContens.setCount(0);
							}
						} else if ("TALK".equals(parser.getName())) {
							Message2 message = new Message2();
							message.setUserKey(parser.getAttributeValue((String) null,
									"USERKEY"));
							message.setNumber(parser.getAttributeValue((String) null,
									"NUMBER"));
							message.setRoomKey(parser.getAttributeValue((String) null,
									"ROOMKEY"));
							message.setMediaPath(parser.getAttributeValue((String) null,
									"KEY"));
							message.setCreateDate(TimeUtils.parseTimestamp(
									parser.getAttributeValue((String) null, "TIME")));

							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							
							// nextText leaves the parser on the TALK end tag, so the loop's next
							// call moves on to the following element.
							message.setBody(parser.nextText());
							folders.add(message);
						} else if ("FILESEND".equals(parser.getName())) {
							message2 = new Message2();
							String timeStamp = parser.getAttributeValue((String) null,
									"TIME");
							message2.setRoomKey(parser.getAttributeValue((String) null,
									"ROOMKEY"));

							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							
							message2.setMediaPath(parser.getAttributeValue((String) null,
									"KEY"));
							message2.setCreateDate(TimeUtils.parseTimestamp(timeStamp));
							message2.setBody(parser.getAttributeValue((String) null,
									"FILENAME"));
							message2.setNumber(parser.getAttributeValue((String) null,
									"NUMBER"));
							message2.setMessageKind(1);
							message2.setType(Message2.parseType(parser.getAttributeValue(
									(String) null, "FILETYPE")));

							MessageDetail file = new MessageDetail();
							file.setSupportCloudDisk(parseCount(parser.getAttributeValue((String) null, "CLOUDDISK")));
							file.setFileName(parser.getAttributeValue((String) null,
									"FILENAME"));
							file.setFileKey(parser.getAttributeValue((String) null,
									"FILEKEY"));
							// A missing FILESIZE throws NumberFormatException here, just as it
							// does in the string overload.
							file.setFileSize(Long.parseLong(parser.getAttributeValue(
									(String) null, "FILESIZE")));
							file.setStatus(8);
							file.setAddress(parser.getAttributeValue((String) null, "IP"));
							file.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							file.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));
							// A sent file falls back to port 0 when PORT is empty.
							String port = parser.getAttributeValue((String)null,"PORT");
							if(TextUtils.isEmpty(port)){
								file.setPort(0);
							}else{
								file.setPort(Integer.parseInt(port));
							}
							message2.setFile(file);
							files.add(message2);
						} else if ("FILEREV".equals(parser.getName())) {
							message2 = new Message2();
							String timeStamp = parser.getAttributeValue((String) null, "TIME");
							message2.setRoomKey(parser.getAttributeValue((String) null, "ROOMKEY"));

							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);

							message2.setMediaPath(parser.getAttributeValue((String) null, "KEY"));
							message2.setCreateDate(TimeUtils.parseTimestamp(timeStamp));
							message2.setUserKey(parser.getAttributeValue((String) null,"SENDUSERKEY"));
							message2.setNumber(parser.getAttributeValue((String) null,"NUMBER"));
							message2.setBody(parser.getAttributeValue((String) null,"FILENAME"));
							message2.setMessageKind(1);
							message2.setType(Message2.parseType(parser.getAttributeValue((String) null, "FILETYPE")));
							
							MessageDetail file = new MessageDetail();
							file.setSupportCloudDisk(parseCount(parser.getAttributeValue((String) null, "CLOUDDISK")));
							file.setFileName(parser.getAttributeValue((String) null, "FILENAME"));
							file.setFileKey(parser.getAttributeValue((String) null, "FILEKEY"));
							file.setAddress(parser.getAttributeValue((String) null, "IP"));
							// Unlike the sent case, a received file requires PORT; its absence
							// throws out of parse.
							file.setPort(Integer.parseInt(parser.getAttributeValue(
									(String) null, "PORT")));
							file.setFileSize(Long.parseLong(parser.getAttributeValue(
									(String) null, "FILESIZE")));
							file.setStatus(0);
							file.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							file.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));
							message2.setFile(file);
							files.add(message2);
						} else if ("CLOUDREV".equals(parser.getName())) {
							message2 = new Message2();
							message2.setCreateDate(TimeUtils.parseTimestamp(parser.getAttributeValue((String) null, "TIME")));
							message2.setRoomKey(parser.getAttributeValue((String) null, "ROOMKEY"));
							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							message2.setMediaPath(parser.getAttributeValue((String) null, "KEY"));
							message2.setUserKey(parser.getAttributeValue((String) null,"SENDUSERKEY"));
							message2.setNumber(parser.getAttributeValue((String) null,"NUMBER"));
							message2.setBody(parser.getAttributeValue((String) null,"FILENAME"));
							message2.setMessageKind(1);
							// Marks the cloud kind, as in the string overload.
							message2.setThirdPartyId(1);
							message2.setType(Message2.parseType(parser.getAttributeValue((String) null, "FILETYPE")));
							MessageDetail message3 = new MessageDetail();
							message3.setFileName(parser.getAttributeValue((String) null,"FILENAME"));
							message3.setAddress(parser.getAttributeValue((String) null,"URL"));
							message3.setFileSize(Long.parseLong(parser.getAttributeValue((String) null,"FILESIZE")));
							message3.setStatus(0);
							message3.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							message3.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));
							message2.setFile(message3);
							
							files.add(message2);
						} else if ("CLOUDSEND".equals(parser.getName())) {
							message2 = new Message2();
							message2.setCreateDate(TimeUtils.parseTimestamp(parser.getAttributeValue((String) null, "TIME")));
							message2.setRoomKey(parser.getAttributeValue((String) null, "ROOMKEY"));
							
							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							message2.setMediaPath(parser.getAttributeValue((String) null, "KEY"));
							message2.setBody(parser.getAttributeValue((String) null,"FILENAME"));
							message2.setNumber(parser.getAttributeValue((String) null,"NUMBER"));
							message2.setMessageKind(1);
							message2.setThirdPartyId(1);
							message2.setType(Message2.parseType(parser.getAttributeValue((String) null, "FILETYPE")));
							
							MessageDetail messageDetail = new MessageDetail();
							messageDetail.setFileName(parser.getAttributeValue((String) null, "FILENAME"));
							messageDetail.setFileSize(Long.parseLong(parser.getAttributeValue((String) null,"FILESIZE")));
							// Status 8 groups this sent cloud file with the other send kinds.
							messageDetail.setStatus(8);
							messageDetail.setAddress(parser.getAttributeValue((String) null, "URL"));
							messageDetail.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							messageDetail.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));
							message2.setFile(messageDetail);
							files.add(message2);
						} else if ("HTTPFILESEND".equals(parser.getName())) {
							MessageDetail file = new MessageDetail();
							file.setSupportCloudDisk(parseCount(parser.getAttributeValue((String) null, "CLOUDDISK")));
							file.setFileKey(parser.getAttributeValue((String) null,
									"FILEKEY"));
							file.setFileName(parser.getAttributeValue((String) null,
									"FILENAME"));
							file.setFileSize(Long.parseLong(parser.getAttributeValue(
									(String) null, "FILESIZE")));
							file.setHttpServerHostName(parser.getAttributeValue((String) null,
									"HOSTNAME"));
							file.setHttpServerFileReceiver(parser.getAttributeValue(
									(String) null, "REVUSERKEY"));
							file.setHttpServerFileName(nullToEmpty(parser.getAttributeValue(
									(String) null, "SERVERFILENAME")));
							file.setHttpServerStoragePath(nullToEmpty(parser.getAttributeValue(
									(String) null, "SERVERFILEPATH")));
							file.setStatus(8);
							file.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							file.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));

							message2 = new Message2();
							String fileType = parser.getAttributeValue((String) null,
									"FILETYPE");
							// The file type falls back to the category that FileTypeUtil derives
							// from the file name.
							if (TextUtils.isEmpty(fileType)) {
								fileType = FileTypeUtil.getFileCategory(file.getFileName());
							}
							message2.setRoomKey(parser.getAttributeValue((String) null,
									"ROOMKEY"));
							message2.setMediaPath(parser.getAttributeValue((String) null,
									"KEY"));
							message2.setType(Message2.parseType(fileType));
							message2.setNumber(parser.getAttributeValue((String) null,
									"NUMBER"));
							message2.setCreateDate(TimeUtils.parseTimestamp(
									parser.getAttributeValue((String) null, "TIME")));

							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							
							message2.setBody(parser.getAttributeValue((String) null,
									"FILENAME"));
							message2.setMessageKind(1);
							message2.setThirdPartyId(2);
							message2.setFile(file);

							files.add(message2);
						} else if ("HTTPFILEREV".equals(parser.getName())) {
							MessageDetail file = new MessageDetail();
							file.setSupportCloudDisk(parseCount(parser.getAttributeValue((String) null, "CLOUDDISK")));
							file.setFileKey(parser.getAttributeValue((String) null,"FILEKEY"));
							file.setFileName(parser.getAttributeValue((String) null,"FILENAME"));
							file.setFileSize(Long.parseLong(parser.getAttributeValue((String) null,"FILESIZE")));
							file.setHttpServerHostName(parser.getAttributeValue((String) null,"HOSTNAME"));
							file.setHttpServerFileName(nullToEmpty(parser.getAttributeValue((String) null,"SERVERFILENAME")));
							file.setHttpServerStoragePath(nullToEmpty(parser.getAttributeValue((String) null,"SERVERFILEPATH")));
							file.setStatus(0);
							file.setFileRecordTime(parseLongOrDefault(
									parser.getAttributeValue((String) null, "RECORDINGTIME")));
							file.setHasFile(parseFlag(
									parser.getAttributeValue((String) null, "HASFILE")));

							message2 = new Message2();
							String fileType = parser.getAttributeValue((String) null,
									"FILETYPE");
							// Uses the same name-based type fallback as the send variant.
							if (TextUtils.isEmpty(fileType)) {
								fileType = FileTypeUtil.getFileCategory(file.getFileName());
							}
							message2.setRoomKey(parser.getAttributeValue((String) null, "ROOMKEY"));
							message2.setMediaPath(parser.getAttributeValue((String) null,"KEY"));
							message2.setType(Message2.parseType(fileType));
							message2.setNumber(parser.getAttributeValue((String) null,"NUMBER"));
							message2.setUserKey(parser.getAttributeValue((String) null,"SENDUSERKEY"));
							message2.setCreateDate(TimeUtils.parseTimestamp(parser.getAttributeValue((String) null, "TIME")));
							String bookmarkTime = parser.getAttributeValue((String) null, "CREATE_TIME_BOOKMARK");
							message2.setBookmarkTime(TimeUtils.parseTimestamp(bookmarkTime));
							this.updateEarliestTime(folderContens, bookmarkTime);
							
							message2.setBody(parser.getAttributeValue((String) null,"FILENAME"));
							message2.setMessageKind(1);
							message2.setThirdPartyId(2);
							message2.setFile(file);

							files.add(message2);
						} else if ("THUMBNAIL".equals(parser.getName())) {
							// The thumbnail goes to whichever file message was built last; TALK
							// items are never its target.
							String buf = parser.nextText();
							if (TextUtils.isEmpty(buf)) {
								message2.setPayload((byte[]) null);
							} else {
								message2.setPayload(HangulViewUtils.toBytes(buf));
							}
						}

					} else if (state == XmlPullParser.END_TAG) {
						if ("BOOKMARKLIST".equals(parser.getName())) {
							done = true;
						}
					} else if (state == XmlPullParser.END_DOCUMENT) {
						// Ends the walk when the input runs out before the closing list tag.
						done = true;
					}
				}
			} catch (XmlPullParserException e) {
				// malformed input: keep what was parsed so far
			} catch (IOException e) {
				// read failure: keep what was parsed so far
			} finally {
				// Closing a FileReader may throw IOException, which this method declares instead
				// of catching.
				if (reader != null) {
					reader.close();
				}
			}
			
			// Partial results are returned after a caught parse or read error, as in the string
			// overload.
			folderContens.setFiles(files);
			folderContens.setFolders(folders);
			return folderContens;
		}
		
		// Returns 0 when the value is missing or not a number.
		private int parseCount(String count){
			// Used for CLOUDDISK, so an absent attribute reads as 0.
			if(TextUtils.isEmpty(count)) {
				return 0;
			} else {
				try {
					// For example "3" gives 3, while "3a" throws inside the try and gives 0 below.
					return Integer.parseInt(count);
				} catch (Exception e) {
					// Catching Exception turns any parse failure into the same 0 as a missing
					// value.
					return 0;
				}
			}
		}

		// A missing value counts as true; otherwise true only for a positive number.
		private boolean parseFlag(String value) {
			// Used for HASFILE, so an item that omits the attribute is treated as having its file.
			if (TextUtils.isEmpty(value)) {
				return true;
			} else  {
				// For example "1" or "5" gives true, while "0", "-1" and "yes" give false.
				boolean result = false; 
				try {
					int intValue = Integer.parseInt(value);
					if (intValue > 0) {
						result = true;
					}
				} catch(Exception e) {}
				return result;
			}
		}

		// Returns -1 when the value is missing or not a number.
		private long parseLongOrDefault(String value) {
			// Used for RECORDINGTIME; the result -1 cannot tell a missing value from a literal
			// "-1" or from text that does not parse.
			long result = -1;
			try {
				if (TextUtils.isEmpty(value)) {
					result = -1;
				} else {
					// For example "1500" gives 1500, and "12.5" throws and leaves the result at
					// -1.
					result = Long.parseLong(value);
				}
			} catch(Exception e) {}
			return result;
		}

		/**
		 * Used for the server file name and path, so those fields hold an empty string rather than
		 * null.
		 */
		private String nullToEmpty(String str) {
			return str == null ? "" : str;
		}
	}
}
