/*
 * Builds the GETTALK request that asks for part of a room's talk history, and parses the reply
 * into a FileListResult. toXmlBody writes the six constructor values as attributes of one GETTALK
 * element inside CHAT. TalkResponseParser walks the reply with a pull parser and turns each
 * recognised child element into a Message2. Chat, board, call, conference and room-event entries
 * are collected in one vector and file entries in another, and both are stored on the result once
 * the loop ends. Header values from the GETTALK element and the first TIME seen go into the
 * result's message, folder key, status code and parent folder fields. The file and string entry
 * points repeat the same element handling and differ only in their input source and in how errors
 * surface.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Vector;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Request for a page of a room's history. Every field is assigned once in the constructor and then
 * only read by toXmlBody.
 */
public class GetTalkRequest extends XmlMessage {
	private String roomKey;
	/**
	 * Kept as a String and concatenated directly, so a null value is written into the request as
	 * the text null.
	 */
	private String fromMessageNumber;
	private int count;
	/**
	 * Sent as a plain decimal number in the LASTTIME attribute.
	 */
	private long lastTime;
	/**
	 * Serialised as 1 or 0 in the THUMBNAIL attribute rather than as true or false.
	 */
	private boolean thumbnail;
	/**
	 * The only field that toXmlBody guards: a null or empty key becomes CLIENTKEY="" instead of
	 * the text null.
	 */
	private String clientKey;
	
	/**
	 * The argument order differs from the field order, with lastTime second and fromMessageNumber
	 * third, so callers must pass values by position accordingly.
	 */
	public GetTalkRequest(String roomKey, long lastTime,String fromMessageNumber, int count, boolean thumbnail,String clientKey) {
		this.roomKey = roomKey;
		this.fromMessageNumber = fromMessageNumber;
		this.count = count;
		this.lastTime = lastTime;
		this.thumbnail = thumbnail;
		this.clientKey = clientKey;
	}

	@Override
	public String toXmlBody() {
		// Values are inserted without any escaping. For example, roomKey R1, lastTime 0,
		// fromMessageNumber 100, count 20, thumbnail true and a null clientKey produce
		// <CHAT><GETTALK ROOMKEY="R1" FROM_MESSAGE_NUMBER="100" LASTTIME="0" COUNT="20"
		// CLIENTKEY="" THUMBNAIL="1"></GETTALK></CHAT>.
		return "<CHAT><GETTALK ROOMKEY=\"" + roomKey + "\" FROM_MESSAGE_NUMBER=\"" + fromMessageNumber + "\"" + " LASTTIME=\""
				+ lastTime + "\"" + " COUNT=\"" + count + "\"" + " CLIENTKEY=\""+(TextUtils.isEmpty(clientKey)?"":clientKey)+"\"" + " THUMBNAIL=\""
				+(thumbnail ? 1 : 0) + "\"></GETTALK></CHAT>";
	}

	/**
	 * Holds no fields, so all parse state lives in locals and one instance can serve any number of
	 * replies. Both parse methods must be changed together, because their element handling is
	 * duplicated line for line.
	 */
	public static class TalkResponseParser implements ResponseParser<FileListResult> {
		@Override
		public FileListResult parse(File file) throws IOException {
			FileReader reader = null;
			// The result's generic fields are reused: message gets CLIENTKEY, folder key gets
			// ROOMKEY, status code gets TALKCOUNT, and parent folder gets the first TIME.
			FileListResult receiveResponse = new FileListResult();
			// Non-file entries, in document order; stored as the result's folders at the end.
			Vector<Message2> messages = new Vector<Message2>();
			// File-transfer entries, in document order; stored as the result's files at the end.
			Vector<Message2> files = new Vector<Message2>();
			try {
				reader = new FileReader(file);
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, element and attribute names are matched exactly as written,
				// prefixes included, and attributes are looked up with a null namespace.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				boolean isEnd = false;
				// Points at the most recently created file entry so that a following THUMBNAIL
				// element can attach its payload to it. Each file branch reassigns it.
				Message2 file2 = null;
				// The loop continues until GETTALK closes or the input ends. Text, comment and
				// other events fall through the switch untouched.
				while (!isEnd) {
					switch (parser.next()) {
					case XmlPullParser.START_TAG: {
						// The header element; it adds no entry and only fills the result's summary
						// fields.
						if ("GETTALK".equals(parser.getName())) {
							// 응답받은 메세지의 클라이언트 키를 저장
							receiveResponse.setMessage(parser.getAttributeValue(null, "CLIENTKEY"));
							receiveResponse.setFolderKey(parser.getAttributeValue(null, "ROOMKEY"));
							// TALKCOUNT is optional. Without it the status code is 0, and with it
							// the value is parsed strictly, so "25" gives 25 while "abc" throws
							// NumberFormatException out of parse.
							String recordSize = parser.getAttributeValue(null, "TALKCOUNT");
							if (!TextUtils.isEmpty(recordSize)) {
								receiveResponse.setStatusCode(Integer.parseInt(recordSize));
							} else {
								receiveResponse.setStatusCode(0);
							}
						} else if ("TALK".equals(parser.getName())) {// 일반메세지
							// A plain chat entry; unlike the other entry kinds it also carries an
							// emoticon and a delete state.
							Message2 message = new Message2();
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String readed = parser.getAttributeValue(null, "READED");
							if (!TextUtils.isEmpty(readed)) {
								// A non-empty read list is framed with pipes, so "a,b" becomes
								// "|a,b|". A null or empty value is stored unchanged.
								readed = String.format(Locale.ENGLISH, "|%s|", readed);
							}
							message.setReadKey(readed);
							message.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));

							message.setClientId(parser.getAttributeValue(null, "CLIENTKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							// Only the first TIME in the document reaches the result, because
							// setTimeIfEmpty ignores later values once one is stored.
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setEmoticon(parser.getAttributeValue(null, "EMOTICON"));
							message.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							message.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							// Every attribute has to be read before nextText, because nextText
							// moves the parser to the element's end tag, where attributes are no
							// longer available.
							readDeleted(message, parser);
							// nextText consumes the element's body together with its end tag, so
							// the END_TAG case below never sees TALK close.
							message.setBody(parser.nextText());
							messages.add(message);
						} else if ("NEWBOARD".equals(parser.getName())) {// 자동응답메세지
							// A board entry is dropped when NUMBER or BOARDKEY is missing, empty
							// or the literal text null; its BOARDKEY is kept in the client id
							// field.
							Message2 message = new Message2();
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							message.setClientId(parser.getAttributeValue(null, "BOARDKEY"));
							// This break leaves the switch before messages.add, so for example
							// NUMBER="null" produces no entry and the loop moves on to the next
							// event.
							if (TextUtils.isEmpty(message.getNumber()) || "null".equals(message.getNumber())
									|| TextUtils.isEmpty(message.getClientId()) || "null".equals(message.getClientId()))
								break;
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setType(11);
							String style = parser.getAttributeValue(null, "NOTI");
							if (TextUtils.isEmpty(style)) {
								// A missing NOTI is stored as "0", so the style is never null for
								// board entries.
								style = "0";
							}
							message.setStyle(style);
							message.setBody(parser.nextText());
							messages.add(message);
						} else if ("SIPSEND".equals(parser.getName())) {// 전화쪽지보냄
							// Call entry; SIPSEND and SIPRECV both use type 8 and differ only in
							// the direction flag, which user-key attribute they read, and the
							// sending value.
							Message2 message = new Message2();
							String type = parser.getAttributeValue(null, "SIPTYPE");
							// A missing or non-numeric DURATION becomes 0 before it is passed to
							// getSipCallState.
							message.setSipDuration(parseLong(parser.getAttributeValue(null, "DURATION")));
							// The false argument here is the only input that differs from the
							// SIPRECV branch's call, which passes true.
							message.setSipStatus(FeatureUtils.getSipCallState(type, false, message.getSipDuration()));
							message.setSipType(FeatureUtils.parseFlag(parser.getAttributeValue(null, "VIDEO")));
							message.setSipKey(parser.getAttributeValue(null, "SIPKEY"));
							message.setSipUserKeyReceived(parser.getAttributeValue(null, "REVUSERKEY"));
							message.setType(8);
							// The sending flag is set only when the computed status is 0. Any
							// other status leaves it at Message2's default.
							if (message.getSipStatus() == 0) {
								message.setSending(false);
							}
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String readed = parser.getAttributeValue(null, "READED");
							if (!TextUtils.isEmpty(readed)) {
								readed = String.format(Locale.ENGLISH, "|%s|", readed);
							}
							message.setReadKey(readed);
							message.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							message.setClientId(parser.getAttributeValue(null, "CLIENTKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setBody(parser.nextText());
							messages.add(message);
						} else if ("SIPRECV".equals(parser.getName())) {
							// 전화쪽지받음
							Message2 message = new Message2();
							String type = parser.getAttributeValue(null, "SIPTYPE");
							message.setSipDuration(parseLong(parser.getAttributeValue(null, "DURATION")));
							message.setSipStatus(FeatureUtils.getSipCallState(type, true, message.getSipDuration()));
							message.setSipType(FeatureUtils.parseFlag(parser.getAttributeValue(null, "VIDEO")));
							message.setSipKey(parser.getAttributeValue(null, "SIPKEY"));
							// Reads SENDUSERKEY into the same field that SIPSEND fills from
							// REVUSERKEY.
							message.setSipUserKeyReceived(parser.getAttributeValue(null, "SENDUSERKEY"));
							message.setType(8);
							if (message.getSipStatus() == 0) {
								// The mirror of SIPSEND: a status of 0 marks this entry as sending
								// true.
								message.setSending(true);
							}
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String readed = parser.getAttributeValue(null, "READED");
							if (!TextUtils.isEmpty(readed)) {
								readed = String.format(Locale.ENGLISH, "|%s|", readed);
							}
							message.setReadKey(readed);
							message.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							message.setClientId(parser.getAttributeValue(null, "CLIENTKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setBody(parser.nextText());
							messages.add(message);
						} else if ("GROUPSIP".equals(parser.getName())) {
							// 컨퍼런스쪽지
							Message2 message = new Message2();
							// The format field holds the parsed GROUPSIPMODE, and the conference
							// number is stored as the sip key.
							message.setFormat(FeatureUtils.parseGroupSipMode(parser.getAttributeValue(null, "GROUPSIPMODE")));
							message.setSipKey(parser.getAttributeValue(null, "GROUPSIPNUMBER"));
							message.setSipType(FeatureUtils.parseFlag(parser.getAttributeValue(null, "VIDEO")));
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String readed = parser.getAttributeValue(null, "READED");
							if (!TextUtils.isEmpty(readed)) {
								readed = String.format(Locale.ENGLISH, "|%s|", readed);
							}
							message.setReadKey(readed);
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							// nextText is not called here, so the body stays unset and any text
							// inside GROUPSIP passes through the loop and is ignored.
							message.setType(9);
							messages.add(message);
						} else if ("ROOMALIAS".equals(parser.getName())) {// 대화명
																			// 변경
							Message2 message = new Message2();
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							// The body is taken from the ALIAS attribute, not from element text,
							// and the format field holds NAME.
							message.setBody(parser.getAttributeValue(null, "ALIAS"));
							message.setFormat(parser.getAttributeValue(null, "NAME"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setType(10);
							messages.add(message);
						} else if ("ROOMIN".equals(parser.getName())) {// 친구
																		// 초대
																		// 메세지
							Message2 message = new Message2();
							// The format field holds the INVITER value, and USERKEY identifies the
							// member who entered.
							message.setFormat(parser.getAttributeValue(null, "INVITER"));
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setType(6);
							messages.add(message);
						} else if ("ROOMOUT".equals(parser.getName())) {// 나감
																		// 메세지
							Message2 message = new Message2();
							// Only the user key, the time and type 5 are recorded for this entry.
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setType(5);
							messages.add(message);
						} else if ("FILESEND".equals(parser.getName())) {// 파일
																			// 전송
																			// 메세지
							file2 = new Message2();
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));

							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							// Every file branch records exactly one file per entry.
							file2.setFileCount(1);
							file2.setType(Message2.parseType(parser.getAttributeValue(null, "FILETYPE")));
							readDeleted(file2, parser);
							MessageDetail detail = new MessageDetail();
							detail.setSupportCloudDisk(parseIntOrZero(parser.getAttributeValue(null, "CLOUDDISK")));
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							// FILESIZE is required: a missing or non-numeric value throws
							// NumberFormatException out of parse.
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							// Sending kinds (FILESEND, CLOUDSEND, HTTPFILESEND) use detail status
							// 8, and receiving kinds use 0.
							detail.setStatus(8);
							detail.setAddress(parser.getAttributeValue(null, "IP"));
							// A missing or unparsable RECORDINGTIME becomes -1, which keeps it
							// distinct from a real value of 0.
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							// A missing HASFILE counts as true, and any value that is not a
							// positive integer counts as false.
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));
							String port = parser.getAttributeValue(null, "PORT");
							// PORT is optional for FILESEND and defaults to 0.
							if (TextUtils.isEmpty(port)) {
								detail.setPort(0);
							} else {
								detail.setPort(Integer.parseInt(port));
							}
							file2.setFile(detail);
							files.add(file2);
						} else if ("FILEREV".equals(parser.getName())) {// 파일
																		// 전송
																		// 메세지
							file2 = new Message2();
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setUserKey(parser.getAttributeValue(null, "SENDUSERKEY"));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setFileCount(1);
							file2.setType(Message2.parseType(parser.getAttributeValue(null, "FILETYPE")));
							readDeleted(file2, parser);

							MessageDetail detail = new MessageDetail();
							detail.setSupportCloudDisk(parseIntOrZero(parser.getAttributeValue(null, "CLOUDDISK")));
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							detail.setAddress(parser.getAttributeValue(null, "IP"));
							// Unlike FILESEND, PORT is parsed without a fallback, so FILEREV
							// requires it; a missing value throws NumberFormatException.
							detail.setPort(Integer.parseInt(parser.getAttributeValue(null, "PORT")));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setStatus(0);
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));
							file2.setFile(detail);
							files.add(file2);
						} else if ("CLOUDREV".equals(parser.getName())) {
							// Cloud entries take thirdPartyId 1 and store the URL attribute as the
							// detail address; they read no FILEKEY, CLOUDDISK or PORT.
							file2 = new Message2();
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setUserKey(parser.getAttributeValue(null, "SENDUSERKEY"));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setFileCount(1);
							file2.setThirdPartyId(1);
							file2.setType(Message2.parseType(parser.getAttributeValue(null, "FILETYPE")));
							readDeleted(file2, parser);

							MessageDetail detail = new MessageDetail();
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setAddress(parser.getAttributeValue(null, "URL"));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setStatus(0);
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));
							file2.setFile(detail);
							files.add(file2);
						} else if ("CLOUDSEND".equals(parser.getName())) {
							// The sending counterpart of CLOUDREV: it has no sender key and uses
							// detail status 8.
							file2 = new Message2();
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							file2.setFileCount(1);
							file2.setThirdPartyId(1);
							file2.setType(Message2.parseType(parser.getAttributeValue(null, "FILETYPE")));
							readDeleted(file2, parser);

							MessageDetail detail = new MessageDetail();
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setStatus(8);
							detail.setAddress(parser.getAttributeValue(null, "URL"));
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));
							file2.setFile(detail);
							files.add(file2);
						} else if ("HTTPFILESEND".equals(parser.getName())) {// http 파일 보냄
							// The detail is built before the message because the fallback file
							// type below needs the detail's file name.
							MessageDetail detail = new MessageDetail();
							detail.setSupportCloudDisk(parseIntOrZero(parser.getAttributeValue(null, "CLOUDDISK")));
							detail.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setHttpServerHostName(parser.getAttributeValue(null, "HOSTNAME"));
							// REVUSERKEY appears only on the sending HTTP variant and names the
							// receiver.
							detail.setHttpServerFileReceiver(parser.getAttributeValue(null, "REVUSERKEY"));
							// Missing server name and path are stored as empty strings rather than
							// null.
							detail.setHttpServerFileName(nullToEmpty(parser.getAttributeValue(null, "SERVERFILENAME")));
							detail.setHttpServerStoragePath(nullToEmpty(parser.getAttributeValue(null, "SERVERFILEPATH")));
							detail.setStatus(8);
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));

							file2 = new Message2();
							String fileType = parser.getAttributeValue(null, "FILETYPE");
							// When FILETYPE is missing or empty, FileTypeUtil derives a category
							// from the file name, and parseType then reads that category.
							if (TextUtils.isEmpty(fileType)) {
								fileType = FileTypeUtil.getFileCategory(detail.getFileName());
							}
							file2.setType(Message2.parseType(fileType));
							readDeleted(file2, parser);
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setFileCount(1);
							// HTTP entries take thirdPartyId 2, which separates them from cloud
							// entries (1) and leaves direct transfers with Message2's default.
							file2.setThirdPartyId(2);
							// Among the file kinds, only HTTPFILESEND records a CLIENTKEY.
							file2.setClientId(parser.getAttributeValue(null, "CLIENTKEY"));
							file2.setFile(detail);
							files.add(file2);
						} else if ("HTTPFILEREV".equals(parser.getName())) {
							// Same steps as HTTPFILESEND, except there is no receiver or client
							// key and the sender comes from SENDUSERKEY.
							MessageDetail detail = new MessageDetail();
							detail.setSupportCloudDisk(parseIntOrZero(parser.getAttributeValue(null, "CLOUDDISK")));
							detail.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setHttpServerHostName(parser.getAttributeValue(null, "HOSTNAME"));
							detail.setHttpServerFileName(nullToEmpty(parser.getAttributeValue(null, "SERVERFILENAME")));
							detail.setHttpServerStoragePath(nullToEmpty(parser.getAttributeValue(null, "SERVERFILEPATH")));
							detail.setStatus(0);
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));

							file2 = new Message2();
							String fileType = parser.getAttributeValue(null, "FILETYPE");
							if (TextUtils.isEmpty(fileType)) {
								fileType = FileTypeUtil.getFileCategory(detail.getFileName());
							}
							file2.setType(Message2.parseType(fileType));
							readDeleted(file2, parser);
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							file2.setUserKey(parser.getAttributeValue(null, "SENDUSERKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);

							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setFileCount(1);
							file2.setThirdPartyId(2);
							file2.setFile(detail);
							files.add(file2);
						} else if ("THUMBNAIL".equals(parser.getName())) {
							// A thumbnail must follow a file element, because it writes into
							// file2. Empty text clears the payload to null; otherwise
							// HangulViewUtils converts the text to bytes.
							String xxx = parser.nextText();
							if (TextUtils.isEmpty(xxx)) {
								file2.setPayload((byte[]) null);
							} else {
								file2.setPayload(HangulViewUtils.toThumbnailBytes(xxx));
							}
						}
						break;
					}
					// Only the closing GETTALK ends the loop. Other end tags, such as GROUPSIP,
					// ROOMIN and the file elements, are skipped.
					case XmlPullParser.END_TAG:
						if ("GETTALK".equals(parser.getName())) {
							isEnd = true;
						}
						break;
					// Ends the loop when the input stops without a closing GETTALK, so a reply
					// that lacks the wrapper still returns what was read.
					case XmlPullParser.END_DOCUMENT: {
						isEnd = true;
						break;
					}
					}
				}
			} catch (XmlPullParserException e) {
				// Wrapping keeps the declared contract: callers only need to handle IOException
				// for malformed XML.
				throw new IOException(e);
			} catch (IOException e) {
				throw e;
			} finally {
				// The reader is null only when the FileReader constructor itself threw.
				if (reader != null) {
					reader.close();
				}
			}
			// The vectors are attached only after a normal exit; any thrown exception discards
			// everything collected.
			receiveResponse.setFiles(files);
			receiveResponse.setFolders(messages);
			return receiveResponse;
		}

		@Override
		public FileListResult parse(String xml) {
			StringReader reader = null;
			FileListResult receiveResponse = new FileListResult();
			Vector<Message2> messages = new Vector<Message2>();
			Vector<Message2> files = new Vector<Message2>();
			try {
				// StringReader cannot be built from null, so a null reply fails here before any
				// parsing.
				reader = new StringReader(xml);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				boolean isEnd = false;
				Message2 file2 = null;
				while (!isEnd) {
					// Events are dispatched exactly as in parse(File); see that method for the
					// per-element rules.
					switch (parser.next()) {
					case XmlPullParser.START_TAG: {
						if ("GETTALK".equals(parser.getName())) {
							// 응답받은 메세지의 클라이언트 키를 저장
							receiveResponse.setMessage(parser.getAttributeValue(null, "CLIENTKEY"));
							receiveResponse.setFolderKey(parser.getAttributeValue(null, "ROOMKEY"));
							String recordSize = parser.getAttributeValue(null, "TALKCOUNT");
							if (!TextUtils.isEmpty(recordSize)) {
								receiveResponse.setStatusCode(Integer.parseInt(recordSize));
							} else {
								receiveResponse.setStatusCode(0);
							}
						} else if ("TALK".equals(parser.getName())) {// 일반메세지
							Message2 message = new Message2();
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String readed = parser.getAttributeValue(null, "READED");
							if (!TextUtils.isEmpty(readed)) {
								// Pipe framing as in parse(File): "a,b" becomes "|a,b|".
								readed = String.format(Locale.ENGLISH, "|%s|", readed);
							}
							message.setReadKey(readed);
							message.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));

							message.setClientId(parser.getAttributeValue(null, "CLIENTKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setEmoticon(parser.getAttributeValue(null, "EMOTICON"));
							message.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							message.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							// Attributes must be read before nextText, as in the file variant.
							readDeleted(message, parser);
							message.setBody(parser.nextText());
							messages.add(message);
						} else if ("NEWBOARD".equals(parser.getName())) {// 자동응답메세지
							Message2 message = new Message2();
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							message.setClientId(parser.getAttributeValue(null, "BOARDKEY"));
							// A NUMBER or BOARDKEY that is empty or the text null exits the switch
							// without adding the entry.
							if (TextUtils.isEmpty(message.getNumber()) || "null".equals(message.getNumber())
									|| TextUtils.isEmpty(message.getClientId()) || "null".equals(message.getClientId()))
								break;
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setType(11);
							String style = parser.getAttributeValue(null, "NOTI");
							if (TextUtils.isEmpty(style)) {
								style = "0";
							}
							message.setStyle(style);
							message.setBody(parser.nextText());
							messages.add(message);
						} else if ("SIPSEND".equals(parser.getName())) {// 전화쪽지보냄
							Message2 message = new Message2();
							String type = parser.getAttributeValue(null, "SIPTYPE");
							message.setSipDuration(parseLong(parser.getAttributeValue(null, "DURATION")));
							// The false direction flag here is matched by true in the SIPRECV
							// branch below.
							message.setSipStatus(FeatureUtils.getSipCallState(type, false, message.getSipDuration()));
							message.setSipType(FeatureUtils.parseFlag(parser.getAttributeValue(null, "VIDEO")));
							message.setSipKey(parser.getAttributeValue(null, "SIPKEY"));
							message.setSipUserKeyReceived(parser.getAttributeValue(null, "REVUSERKEY"));
							message.setType(8);
							if (message.getSipStatus() == 0) {
								message.setSending(false);
							}
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String readed = parser.getAttributeValue(null, "READED");
							if (!TextUtils.isEmpty(readed)) {
								readed = String.format(Locale.ENGLISH, "|%s|", readed);
							}
							message.setReadKey(readed);
							message.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							message.setClientId(parser.getAttributeValue(null, "CLIENTKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setBody(parser.nextText());
							messages.add(message);
						} else if ("SIPRECV".equals(parser.getName())) {
							// 전화쪽지받음
							Message2 message = new Message2();
							String type = parser.getAttributeValue(null, "SIPTYPE");
							message.setSipDuration(parseLong(parser.getAttributeValue(null, "DURATION")));
							// The true argument marks the received direction.
							message.setSipStatus(FeatureUtils.getSipCallState(type, true, message.getSipDuration()));
							message.setSipType(FeatureUtils.parseFlag(parser.getAttributeValue(null, "VIDEO")));
							message.setSipKey(parser.getAttributeValue(null, "SIPKEY"));
							message.setSipUserKeyReceived(parser.getAttributeValue(null, "SENDUSERKEY"));
							message.setType(8);
							if (message.getSipStatus() == 0) {
								message.setSending(true);
							}
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String readed = parser.getAttributeValue(null, "READED");
							if (!TextUtils.isEmpty(readed)) {
								readed = String.format(Locale.ENGLISH, "|%s|", readed);
							}
							message.setReadKey(readed);
							message.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							message.setClientId(parser.getAttributeValue(null, "CLIENTKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setBody(parser.nextText());
							messages.add(message);
						} else if ("GROUPSIP".equals(parser.getName())) {
							// 컨퍼런스쪽지
							Message2 message = new Message2();
							// Conference entries keep no body, because nextText is not called.
							message.setFormat(FeatureUtils.parseGroupSipMode(parser.getAttributeValue(null, "GROUPSIPMODE")));
							message.setSipKey(parser.getAttributeValue(null, "GROUPSIPNUMBER"));
							message.setSipType(FeatureUtils.parseFlag(parser.getAttributeValue(null, "VIDEO")));
							message.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String readed = parser.getAttributeValue(null, "READED");
							if (!TextUtils.isEmpty(readed)) {
								readed = String.format(Locale.ENGLISH, "|%s|", readed);
							}
							message.setReadKey(readed);
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							message.setType(9);
							messages.add(message);
						} else if ("ROOMALIAS".equals(parser.getName())) {// 대화명
																			// 변경
							Message2 message = new Message2();
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							message.setBody(parser.getAttributeValue(null, "ALIAS"));
							message.setFormat(parser.getAttributeValue(null, "NAME"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setType(10);
							messages.add(message);
						} else if ("ROOMIN".equals(parser.getName())) {// 친구
																		// 초대
																		// 메세지
							Message2 message = new Message2();
							message.setFormat(parser.getAttributeValue(null, "INVITER"));
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setType(6);
							messages.add(message);
						} else if ("ROOMOUT".equals(parser.getName())) {// 나감
																		// 메세지
							Message2 message = new Message2();
							message.setUserKey(parser.getAttributeValue(null, "USERKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							message.setCreateDate(TimeUtils.parseTimestamp(time));
							message.setType(5);
							messages.add(message);
						} else if ("FILESEND".equals(parser.getName())) {// 파일
																			// 전송
																			// 메세지
							file2 = new Message2();
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));

							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							file2.setFileCount(1);
							file2.setType(Message2.parseType(parser.getAttributeValue(null, "FILETYPE")));
							readDeleted(file2, parser);
							MessageDetail detail = new MessageDetail();
							detail.setSupportCloudDisk(parseIntOrZero(parser.getAttributeValue(null, "CLOUDDISK")));
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							// FILESIZE is required here, as in every file branch; a bad value
							// escapes this method even though XML errors do not.
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setStatus(8);
							detail.setAddress(parser.getAttributeValue(null, "IP"));
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));
							String port = parser.getAttributeValue(null, "PORT");
							if (TextUtils.isEmpty(port)) {
								detail.setPort(0);
							} else {
								detail.setPort(Integer.parseInt(port));
							}
							file2.setFile(detail);
							files.add(file2);
						} else if ("FILEREV".equals(parser.getName())) {// 파일
																		// 전송
																		// 메세지
							file2 = new Message2();
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setUserKey(parser.getAttributeValue(null, "SENDUSERKEY"));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setFileCount(1);
							file2.setType(Message2.parseType(parser.getAttributeValue(null, "FILETYPE")));
							readDeleted(file2, parser);

							MessageDetail detail = new MessageDetail();
							detail.setSupportCloudDisk(parseIntOrZero(parser.getAttributeValue(null, "CLOUDDISK")));
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							detail.setAddress(parser.getAttributeValue(null, "IP"));
							// PORT is required for FILEREV, while FILESEND defaults it to 0.
							detail.setPort(Integer.parseInt(parser.getAttributeValue(null, "PORT")));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setStatus(0);
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));
							file2.setFile(detail);
							files.add(file2);
						} else if ("CLOUDREV".equals(parser.getName())) {
							file2 = new Message2();
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setUserKey(parser.getAttributeValue(null, "SENDUSERKEY"));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setFileCount(1);
							// Cloud entries use thirdPartyId 1 and a URL address.
							file2.setThirdPartyId(1);
							file2.setType(Message2.parseType(parser.getAttributeValue(null, "FILETYPE")));
							readDeleted(file2, parser);

							MessageDetail detail = new MessageDetail();
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setAddress(parser.getAttributeValue(null, "URL"));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setStatus(0);
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));
							file2.setFile(detail);
							files.add(file2);
						} else if ("CLOUDSEND".equals(parser.getName())) {
							file2 = new Message2();
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							file2.setFileCount(1);
							file2.setThirdPartyId(1);
							file2.setType(Message2.parseType(parser.getAttributeValue(null, "FILETYPE")));
							readDeleted(file2, parser);

							MessageDetail detail = new MessageDetail();
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setStatus(8);
							detail.setAddress(parser.getAttributeValue(null, "URL"));
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));
							file2.setFile(detail);
							files.add(file2);
						} else if ("HTTPFILESEND".equals(parser.getName())) {// http 파일 보냄
							// The detail comes first so that the file-name fallback for FILETYPE
							// can use it.
							MessageDetail detail = new MessageDetail();
							detail.setSupportCloudDisk(parseIntOrZero(parser.getAttributeValue(null, "CLOUDDISK")));
							detail.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setHttpServerHostName(parser.getAttributeValue(null, "HOSTNAME"));
							detail.setHttpServerFileReceiver(parser.getAttributeValue(null, "REVUSERKEY"));
							detail.setHttpServerFileName(nullToEmpty(parser.getAttributeValue(null, "SERVERFILENAME")));
							detail.setHttpServerStoragePath(nullToEmpty(parser.getAttributeValue(null, "SERVERFILEPATH")));
							detail.setStatus(8);
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));

							file2 = new Message2();
							String fileType = parser.getAttributeValue(null, "FILETYPE");
							if (TextUtils.isEmpty(fileType)) {
								fileType = FileTypeUtil.getFileCategory(detail.getFileName());
							}
							file2.setType(Message2.parseType(fileType));
							readDeleted(file2, parser);
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);
							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setFileCount(1);
							// HTTP entries use thirdPartyId 2.
							file2.setThirdPartyId(2);
							file2.setClientId(parser.getAttributeValue(null, "CLIENTKEY"));
							file2.setFile(detail);
							files.add(file2);
						} else if ("HTTPFILEREV".equals(parser.getName())) {
							MessageDetail detail = new MessageDetail();
							detail.setSupportCloudDisk(parseIntOrZero(parser.getAttributeValue(null, "CLOUDDISK")));
							detail.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							detail.setFileName(parser.getAttributeValue(null, "FILENAME"));
							detail.setFileSize(Long.parseLong(parser.getAttributeValue(null, "FILESIZE")));
							detail.setHttpServerHostName(parser.getAttributeValue(null, "HOSTNAME"));
							detail.setHttpServerFileName(nullToEmpty(parser.getAttributeValue(null, "SERVERFILENAME")));
							detail.setHttpServerStoragePath(nullToEmpty(parser.getAttributeValue(null, "SERVERFILEPATH")));
							detail.setStatus(0);
							detail.setFileRecordTime(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							detail.setHasFile(parsePositiveFlag(parser.getAttributeValue(null, "HASFILE")));

							file2 = new Message2();
							String fileType = parser.getAttributeValue(null, "FILETYPE");
							if (TextUtils.isEmpty(fileType)) {
								fileType = FileTypeUtil.getFileCategory(detail.getFileName());
							}
							file2.setType(Message2.parseType(fileType));
							readDeleted(file2, parser);
							file2.setBookmark(parseIntOrZero(parser.getAttributeValue(null, "BOOKMARK")));
							file2.setBookmarkKey(parser.getAttributeValue(null, "BOOKMARKKEY"));
							file2.setNumber(parser.getAttributeValue(null, "NUMBER"));
							file2.setUserKey(parser.getAttributeValue(null, "SENDUSERKEY"));
							String time = parser.getAttributeValue(null, "TIME");
							setTimeIfEmpty(receiveResponse,time);

							file2.setCreateDate(TimeUtils.parseTimestamp(time));
							file2.setUnreadKey(parser.getAttributeValue(null, "UNREADED"));
							file2.setBody(parser.getAttributeValue(null, "FILENAME"));
							file2.setFileCount(1);
							file2.setThirdPartyId(2);
							file2.setFile(detail);
							files.add(file2);
						} else if ("THUMBNAIL".equals(parser.getName())) {
							// A thumbnail before any file element finds file2 null.
							String xxx = parser.nextText();
							if (TextUtils.isEmpty(xxx)) {
								file2.setPayload((byte[]) null);
							} else {
								file2.setPayload(HangulViewUtils.toThumbnailBytes(xxx));
							}
						}
						break;
					}
					case XmlPullParser.END_TAG:
						// Only GETTALK's end tag stops the loop.
						if ("GETTALK".equals(parser.getName())) {
							isEnd = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT: {
						isEnd = true;
						break;
					}
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				// The catches above fall through to here, so after an XML error the result is
				// still returned with the partial vectors.
				if (reader != null) {
					reader.close();
				}
			}
			// Unlike parse(File), this also runs after a swallowed parse error.
			receiveResponse.setFiles(files);
			receiveResponse.setFolders(messages);
			return receiveResponse;
		}
		

		/**
		 * Lenient int parse: null, empty or non-numeric gives 0, so "3" gives 3 and "x" gives 0.
		 * It is used for the bookmark, CLOUDDISK and delete state.
		 */
		private int parseIntOrZero(String value) {
			if (TextUtils.isEmpty(value)) {
				return 0;
			}
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return 0;
			}
		}

		/**
		 * Absent means true and present means the value must parse to more than 0: null gives
		 * true, "0" false, "2" true, "yes" false.
		 */
		private boolean parsePositiveFlag(String value) {
			if (TextUtils.isEmpty(value)) {
				return true;
			}
			try {
				return Integer.parseInt(value) > 0;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Lenient long parse used only for call durations: null, empty or non-numeric gives 0.
		 */
		private long parseLong(String value) {
			if (TextUtils.isEmpty(value)) {
				return 0L;
			}
			try {
				return Long.parseLong(value);
			} catch (Exception e) {
				return 0L;
			}
		}

		/**
		 * Returns -1 when absent or unparsable, so "0" gives 0 while an empty value gives -1.
		 */
		private long parseLongOrMinusOne(String value) {
			try {
				if (TextUtils.isEmpty(value)) {
					return -1L;
				}
				return Long.parseLong(value);
			} catch (Exception e) {
				return -1L;
			}
		}

		/**
		 * A missing IS_DELETED leaves the entry with delete state 0. It must be called while the
		 * parser is still on the element's start tag.
		 */
		private void readDeleted(Message2 message, XmlPullParser parser) {
			message.setDeleteState(parseIntOrZero(parser.getAttributeValue(null, "IS_DELETED")));
		}

		/**
		 * The result's parent folder field holds the first TIME seen. Later calls leave it unchanged
		 * once it is non-empty.
		 */
		private void setTimeIfEmpty(FileListResult response, String time) {
			// With TIME values "t1" then "t2", the first call stores "t1" and the second finds it
			// non-empty and keeps it. A null or empty TIME leaves the field open for the next
			// entry.
			if (TextUtils.isEmpty(response.getParentFolder())) {
				response.setParentFolder(time);
			}
		}

		/**
		 * Maps a missing attribute to "" and passes every other value through unchanged.
		 */
		private String nullToEmpty(String value) {
			return value == null ? "" : value;
		}
	}
}
