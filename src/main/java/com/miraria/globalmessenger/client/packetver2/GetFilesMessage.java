/*
 * Builds the CHAT/GETFILES request that asks for a room's file messages, and parses the server's
 * reply into an ItemQueryResult. On the request side the constructor stores the room key, filter,
 * last time and count, and toXmlBody writes them as attributes of one GETFILES element. The nested
 * parser walks the reply with an XmlPullParser. It copies the GETFILES attributes onto the result
 * and turns each of six file elements into a Message2 that carries a MessageDetail. A THUMBNAIL
 * element has no item of its own: it writes into whichever Message2 was built last, so element
 * order in the reply matters. parse(String) and parse(File) run the same loop over different
 * readers.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Request message whose body comes from toXmlBody; the four fields are set once in the constructor
 * and are read only by toXmlBody.
 */
public class GetFilesMessage extends XmlMessage{
	private String roomKey;
	private String filterType;
	private int count;
	private long lastTime;
	/**
	 * Stores the query values as given, without checks. lastTime and count are later written in
	 * decimal, so lastTime 0 and count 20 become LASTTIME="0" and COUNT="20".
	 */
	public GetFilesMessage(final String roomKey,final long lastTime,final String filterType,final int count,String chatCode){
		this.roomKey = roomKey;
		this.filterType = filterType;
		this.count = count;
		this.lastTime = lastTime;
	}
	
	/**
	 * Produces a CHAT element wrapping one empty GETFILES element, by plain string concatenation.
	 * Attribute values therefore go out exactly as stored, and a null roomKey or filterType is
	 * written as the text null.
	 */
	@Override
	public String toXmlBody() {
		StringBuilder sb = new StringBuilder();
		sb.append("<CHAT>");
		sb.append("<GETFILES ROOMKEY=\""+roomKey+"\" FILTER_TYPE=\""+filterType+"\" LASTTIME=\""+lastTime+"\" COUNT=\""+count+"\"></GETFILES>");
		sb.append("</CHAT>");
		return sb.toString();
	}
	
	/**
	 * Turns a GETFILES response into an ItemQueryResult. Each file element becomes one Message2
	 * with a MessageDetail attached. the two parse methods share the same element handling, so
	 * a change to one should be made to the other as well.
	 */
	public static class GetFilesResponseParser implements ResponseParser<ItemQueryResult>{

		/**
		 * Returns the decimal value of an attribute, or 0 when it is null, empty or not a valid
		 * int. For example "3" gives 3, while "3.5" or "abc" give 0. Used for BOOKMARK and
		 * CLOUDDISK.
		 */
		private int parseIntOrZero(String str){
			if(TextUtils.isEmpty(str))return 0;
			try {
				return Integer.parseInt(str);
			} catch (Exception e) {
				return 0;
			}
		}
		
		// A missing value counts as set
		private boolean parseFlag(String str){
			// Worked cases: null or "" give true; "1" or "7" give true; "0", "-1" and "yes" give
			// false. Only a parsed value above zero returns inside the try, and a parse failure
			// falls through to the final false.
			if(TextUtils.isEmpty(str))return true;
			try {
				if(Integer.parseInt(str)>0)return true;
			} catch (Exception e) {}
			return false;
		}
		
		/**
		 * Same fallback as parseIntOrZero but for long values. Only the GETFILES LASTTIME
		 * attribute goes through it, so a reply without LASTTIME leaves the result timestamp at 0.
		 */
		private long parseLongOrZero(String str){
			if(TextUtils.isEmpty(str))return 0;
			try {
				return Long.parseLong(str);
			} catch (Exception e) {
				return 0;
			}
		}
		
		/**
		 * Unlike the other helpers, missing or bad input maps to -1 rather than 0, so a
		 * RECORDINGTIME of "0" stays distinguishable from an absent one. "0" gives 0, while null
		 * or "n/a" give -1.
		 */
		private long parseLongOrMinusOne(String str){
			try{
				if(TextUtils.isEmpty(str))return -1;
				return Long.parseLong(str);
			}catch(Exception e){
				return -1;
			}
		}
		
		/**
		 * Parses a reply held in memory. Checked parser and I/O errors are swallowed, and the
		 * finally block still attaches the items gathered so far, so a truncated reply yields a
		 * partial result rather than an exception. Unchecked errors, such as a
		 * NumberFormatException from a missing FILESIZE, still leave the method after the finally
		 * block has run.
		 */
		@Override
		public ItemQueryResult parse( String response) {
			ItemQueryResult result = new ItemQueryResult();
			// Items are collected apart from result and only handed over in the finally block, so
			// the count set at the closing tag and the attached list come from the same Vector.
			Vector<Message2> items = new Vector<Message2>();
			StringReader sr = null;
		    try{
		    	sr = new StringReader(response);
		    	XmlPullParser xpp = Xml.newPullParser();
		    	// With namespace processing off, attributes are found by their literal names with
		    	// a null namespace, which is how every getAttributeValue call below looks them up.
		    	xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    	xpp.setInput(sr);
		    	// loop turns true to stop the walk, either at the closing GETFILES tag or at the
		    	// end of input.
		    	boolean loop = false;
		    	// Holds the Message2 built by the latest file element. THUMBNAIL relies on it, so
		    	// it lives outside the switch and survives across iterations.
		    	Message2 item = null;
		    	while(!loop){
		    		// Only START_TAG, END_TAG and END_DOCUMENT are handled. Text, whitespace and
		    		// other events match no case, and the loop simply pulls the next one.
		    		switch(xpp.next()){
		    		case XmlPullParser.START_TAG:
		    			// The wrapper element echoes the query: ROOMKEY goes to the result title,
		    			// FILTER_TYPE to its key and LASTTIME to its timestamp.
		    			if("GETFILES".equals(xpp.getName())){
		    				String roomKey = xpp.getAttributeValue(null, "ROOMKEY");
		    				String filterType = xpp.getAttributeValue(null, "FILTER_TYPE");
		    				long lastTime = parseLongOrZero(xpp.getAttributeValue(null, "LASTTIME"));
		    				result.setTitle(roomKey);
		    				result.setKey(filterType);
		    				result.setTimestamp(lastTime);
		    			}else if("FILESEND".equals(xpp.getName())){
		    				// FILESEND is a file message with no sender key. Its detail gets
		    				// status 8 and takes the IP and PORT attributes as its address.
		    				item = new Message2();
		    				String time = xpp.getAttributeValue(null, "TIME");
		    				// Each file element overwrites the result's time. After parsing, the
		    				// result therefore holds the TIME of the last file element in document
		    				// order, not the newest or oldest.
		    				applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
		    				item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
		    				item.setBody(xpp.getAttributeValue(null, "FILENAME"));
		    				item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
		    				item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
		    				// All six file branches set message kind 1, so the kind alone does not
		    				// show which element an item came from; status and thirdPartyId differ
		    				// instead.
		    				item.setMessageKind(1);
		    				item.setType(Message2.parseType(xpp.getAttributeValue(null, "FILETYPE")));
		    			
		    				MessageDetail file = new MessageDetail();
		    				file.setSupportCloudDisk(parseIntOrZero(xpp.getAttributeValue(null, "CLOUDDISK")));
		    				file.setFileName(xpp.getAttributeValue(null, "FILENAME"));
		    				file.setFileKey(xpp.getAttributeValue(null, "FILEKEY"));
		    				// Long.parseLong throws on a null or non-numeric FILESIZE. That
		    				// NumberFormatException is not one of the caught types, so every file
		    				// element needs a numeric FILESIZE for the parse to finish.
		    				file.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
		    				// Send-side elements (FILESEND, CLOUDSEND, HTTPFILESEND) set status 8,
		    				// and receive-side ones set status 0.
		    				file.setStatus(8);
		    				file.setAddress(xpp.getAttributeValue(null, "IP"));
		    				file.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
		    				file.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
		    				// PORT is optional here: absent or empty gives port 0. A present but
		    				// non-numeric value still throws from Integer.parseInt.
		    				String port = xpp.getAttributeValue(null, "PORT");
		    				if(TextUtils.isEmpty(port))file.setPort(0);
		    				else file.setPort(Integer.parseInt(port));
		    				item.setFile(file);
		    				items.add(item);
		    			}else if("FILEREV".equals(xpp.getName())){
		    				// FILEREV is like FILESEND, but it also records SENDUSERKEY as the
		    				// item's user key and sets status 0.
		    				item = new Message2();
		    				String time = xpp.getAttributeValue(null, "TIME");
		    				applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
		    				item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
		    				item.setUserKey(xpp.getAttributeValue(null, "SENDUSERKEY"));
		    				item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
		    				item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
		    				item.setBody(xpp.getAttributeValue(null, "FILENAME"));
		    				item.setMessageKind(1);
		    				item.setType(Message2.parseType(xpp.getAttributeValue(null, "FILETYPE")));
		    				
		    				MessageDetail file = new MessageDetail();
		    				file.setSupportCloudDisk(parseIntOrZero(xpp.getAttributeValue(null, "CLOUDDISK")));
		    				file.setFileName(xpp.getAttributeValue(null, "FILENAME"));
		    				file.setFileKey(xpp.getAttributeValue(null, "FILEKEY"));
		    				file.setAddress(xpp.getAttributeValue(null, "IP"));
		    				// Unlike the FILESEND branch, PORT is parsed with no empty check, so
		    				// it must be present and numeric on FILEREV elements or the call
		    				// throws.
		    				file.setPort(Integer.parseInt(xpp.getAttributeValue(null, "PORT")));
		    				file.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
		    				file.setStatus(0);
		    				file.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
		    				file.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
		    				item.setFile(file);
		    				items.add(item);
		    			}else if("CLOUDREV".equals(xpp.getName())){
		    				// CLOUDREV is addressed by the URL attribute rather than IP and PORT.
		    				// It carries no file key or CLOUDDISK value and gets third-party id 1.
		    				item = new Message2();
		    				String time = xpp.getAttributeValue(null, "TIME");
		    				applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
			    			item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
			    			item.setUserKey(xpp.getAttributeValue(null, "SENDUSERKEY"));
			    			item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
			    			item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
			    			item.setBody(xpp.getAttributeValue(null, "FILENAME"));
			    			item.setMessageKind(1);
			    			item.setThirdPartyId(1);
			    			item.setType(Message2.parseType(xpp.getAttributeValue(null, "FILETYPE")));
			    			
			    			MessageDetail file = new MessageDetail();
			    			file.setFileName(xpp.getAttributeValue(null, "FILENAME"));
			    			file.setAddress(xpp.getAttributeValue(null, "URL"));
			    			file.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
			    			file.setStatus(0);
			    			file.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
			    			file.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
			    			item.setFile(file);
			    			items.add(item);
		    			}else if("CLOUDSEND".equals(xpp.getName())){
		    				// CLOUDSEND mirrors CLOUDREV, but without SENDUSERKEY and with status
		    				// 8.
		    				item = new Message2();
		    				String time = xpp.getAttributeValue(null, "TIME");
		    				applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
			    			item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
			    			item.setBody(xpp.getAttributeValue(null, "FILENAME"));
			    			item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
			    			item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
			    			item.setMessageKind(1);
			    			item.setThirdPartyId(1);
			    			item.setType(Message2.parseType(xpp.getAttributeValue(null, "FILETYPE")));
			    			
			    			MessageDetail file = new MessageDetail();
			    			file.setFileName(xpp.getAttributeValue(null, "FILENAME"));
			    			file.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
			    			file.setStatus(8);
			    			file.setAddress(xpp.getAttributeValue(null, "URL"));
			    			file.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
			    			file.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
			    			item.setFile(file);
			    			items.add(item);
		    			}else if("HTTPFILESEND".equals(xpp.getName())){
			    			// The HTTP elements build the detail first, because the item type
			    			// below may be derived from the detail's file name.
			    			MessageDetail file = new MessageDetail();
			    			file.setSupportCloudDisk(parseIntOrZero(xpp.getAttributeValue(null, "CLOUDDISK")));
			    			file.setFileKey(xpp.getAttributeValue(null, "FILEKEY"));
			    			file.setFileName(xpp.getAttributeValue(null, "FILENAME"));
			    			file.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
			    			file.setHttpServerHostName(xpp.getAttributeValue(null, "HOSTNAME"));
			    			file.setHttpServerFileReceiver(xpp.getAttributeValue(null, "REVUSERKEY"));
			    			// Server file name and path become "" rather than null when absent.
			    			// HOSTNAME and REVUSERKEY are stored exactly as returned, and may be
			    			// null.
			    			file.setHttpServerFileName(nullToEmpty(xpp.getAttributeValue(null, "SERVERFILENAME")));
			    			file.setHttpServerFilePath(nullToEmpty(xpp.getAttributeValue(null, "SERVERFILEPATH")));
			    			file.setStatus(8);
			    			file.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
			    			file.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
			    			
			    			item = new Message2();
			    			String type = xpp.getAttributeValue(null, "FILETYPE");
			    			// An empty or missing FILETYPE falls back to the category FileTypeUtil
			    			// derives from FILENAME. The other four file branches pass FILETYPE to
			    			// parseType without this check.
			    			if(TextUtils.isEmpty(type))type = FileTypeUtil.getFileCategory(file.getFileName());
		    				item.setType(Message2.parseType(type));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
			    			item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
			    			item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
			    			String time = xpp.getAttributeValue(null, "TIME");
			    			applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
			    			item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
			    			item.setBody(xpp.getAttributeValue(null, "FILENAME"));
			    			item.setMessageKind(1);
			    			// Third-party id 2 marks both HTTP element kinds. The cloud kinds use
			    			// 1, and FILESEND and FILEREV leave it unset.
			    			item.setThirdPartyId(2);
			    			
			    			item.setFile(file);
			    			items.add(item);
		    			}else if("HTTPFILEREV".equals(xpp.getName())){
			    			// HTTPFILEREV matches HTTPFILESEND, except that it reads SENDUSERKEY
			    			// onto the item instead of REVUSERKEY onto the detail, and sets status
			    			// 0.
			    			MessageDetail file = new MessageDetail();
			    			file.setSupportCloudDisk(parseIntOrZero(xpp.getAttributeValue(null, "CLOUDDISK")));
			    			file.setFileKey(xpp.getAttributeValue(null, "FILEKEY"));
			    			file.setFileName(xpp.getAttributeValue(null, "FILENAME"));
			    			file.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
			    			file.setHttpServerHostName(xpp.getAttributeValue(null, "HOSTNAME"));
			    			file.setHttpServerFileName(nullToEmpty(xpp.getAttributeValue(null, "SERVERFILENAME")));
			    			file.setHttpServerFilePath(nullToEmpty(xpp.getAttributeValue(null, "SERVERFILEPATH")));
			    			file.setStatus(0);
			    			file.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
			    			file.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
			    			
			    			item = new Message2();
			    			String type = xpp.getAttributeValue(null, "FILETYPE");
			    			if(TextUtils.isEmpty(type))type = FileTypeUtil.getFileCategory(file.getFileName());
		    				item.setType(Message2.parseType(type));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
			    			item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
			    			item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
			    			item.setUserKey(xpp.getAttributeValue(null, "SENDUSERKEY"));
			    			String time = xpp.getAttributeValue(null, "TIME");
			    			applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
			    			item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
			    			item.setBody(xpp.getAttributeValue(null, "FILENAME"));
			    			item.setMessageKind(1);
			    			item.setThirdPartyId(2);
			    			
			    			item.setFile(file);
			    			items.add(item);
		    			}else if("THUMBNAIL".equals(xpp.getName())){
		    				// nextText returns the element's text and leaves the parser on the
		    				// THUMBNAIL end tag, so the END_TAG case never sees that tag. The
		    				// payload goes onto item, the Message2 from the most recent file
		    				// element, so THUMBNAIL has to follow its file element. Empty text
		    				// sets the payload to null.
		    				String thumb = xpp.nextText();
		    				if(TextUtils.isEmpty(thumb))item.setPayload((byte[])null);
		    				else item.setPayload(HangulViewUtils.decodeToBytes(thumb));
		    			}
		    			break;
		    		case XmlPullParser.END_TAG:
		    			// Only the closing GETFILES tag sets the count, which equals the number of
		    			// file elements seen. Closing tags of file or THUMBNAIL elements are
		    			// ignored.
		    			if("GETFILES".equals(xpp.getName())){
		    				result.setCount(items.size());
		    				loop = true;
		    			}
		    			break;
		    		// End of input without a closing GETFILES tag also stops the loop, but leaves
		    		// the count unset.
		    		case XmlPullParser.END_DOCUMENT : 
		    			loop=true;
		    		}
		    	}
		    }catch(XmlPullParserException e) {
			}catch(IOException e){
			}finally{
				if(sr!=null) sr.close();
				// Runs on both normal and error exits, so the result always carries a list: the
				// items collected so far, or an empty one if none were parsed.
				result.setItems(items);
		    }
			return result;
		}

		/**
		 * The same walk over a file on disk. The FileReader is opened inside the try, so a missing
		 * file is caught as an IOException and yields an empty result. The declared IOException
		 * can come from closing the reader in finally.
		 */
		@Override
		public ItemQueryResult parse(File file) throws IOException {
			ItemQueryResult result = new ItemQueryResult();
			Vector<Message2> items = new Vector<Message2>();
			FileReader sr = null;
		    try{
		    	sr = new FileReader(file);
		    	XmlPullParser xpp = Xml.newPullParser();
		    	xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    	xpp.setInput(sr);
		    	boolean loop = false;
		    	Message2 item = null;
		    	while(!loop){
		    		switch(xpp.next()){
		    		case XmlPullParser.START_TAG:
		    			if("GETFILES".equals(xpp.getName())){
		    				String roomKey = xpp.getAttributeValue(null, "ROOMKEY");
		    				String filterType = xpp.getAttributeValue(null, "FILTER_TYPE");
		    				long lastTime = parseLongOrZero(xpp.getAttributeValue(null, "LASTTIME"));
		    				result.setTitle(roomKey);
		    				result.setKey(filterType);
		    				result.setTimestamp(lastTime);
		    			}else if("FILESEND".equals(xpp.getName())){
		    				item = new Message2();
		    				String time = xpp.getAttributeValue(null, "TIME");
		    				applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
		    				item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
		    				item.setBody(xpp.getAttributeValue(null, "FILENAME"));
		    				item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
		    				item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
		    				item.setMessageKind(1);
		    				item.setType(Message2.parseType(xpp.getAttributeValue(null, "FILETYPE")));
		    			
		    				// The detail is named mFile here because file is already the method's
		    				// parameter.
		    				MessageDetail mFile = new MessageDetail();
		    				mFile.setSupportCloudDisk(parseIntOrZero(xpp.getAttributeValue(null, "CLOUDDISK")));
		    				mFile.setFileName(xpp.getAttributeValue(null, "FILENAME"));
		    				mFile.setFileKey(xpp.getAttributeValue(null, "FILEKEY"));
		    				mFile.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
		    				mFile.setStatus(8);
		    				mFile.setAddress(xpp.getAttributeValue(null, "IP"));
		    				mFile.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
		    				mFile.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
		    				String port = xpp.getAttributeValue(null, "PORT");
		    				if(TextUtils.isEmpty(port))mFile.setPort(0);
		    				else mFile.setPort(Integer.parseInt(port));
		    				item.setFile(mFile);
		    				items.add(item);
		    			}else if("FILEREV".equals(xpp.getName())){
		    				item = new Message2();
		    				String time = xpp.getAttributeValue(null, "TIME");
		    				applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
		    				item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
		    				item.setUserKey(xpp.getAttributeValue(null, "SENDUSERKEY"));
		    				item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
		    				item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
		    				item.setBody(xpp.getAttributeValue(null, "FILENAME"));
		    				item.setMessageKind(1);
		    				item.setType(Message2.parseType(xpp.getAttributeValue(null, "FILETYPE")));
		    				
		    				MessageDetail mFile = new MessageDetail();
		    				mFile.setSupportCloudDisk(parseIntOrZero(xpp.getAttributeValue(null, "CLOUDDISK")));
		    				mFile.setFileName(xpp.getAttributeValue(null, "FILENAME"));
		    				mFile.setFileKey(xpp.getAttributeValue(null, "FILEKEY"));
		    				mFile.setAddress(xpp.getAttributeValue(null, "IP"));
		    				// Same rule as the in-memory FILEREV branch: PORT has no empty
		    				// fallback and must parse as an int.
		    				mFile.setPort(Integer.parseInt(xpp.getAttributeValue(null, "PORT")));
		    				mFile.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
		    				mFile.setStatus(0);
		    				mFile.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
		    				mFile.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
		    				item.setFile(mFile);
		    				items.add(item);
		    			}else if("CLOUDREV".equals(xpp.getName())){
		    				item = new Message2();
		    				String time = xpp.getAttributeValue(null, "TIME");
		    				applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
			    			item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
			    			item.setUserKey(xpp.getAttributeValue(null, "SENDUSERKEY"));
			    			item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
			    			item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
			    			item.setBody(xpp.getAttributeValue(null, "FILENAME"));
			    			item.setMessageKind(1);
			    			item.setThirdPartyId(1);
			    			item.setType(Message2.parseType(xpp.getAttributeValue(null, "FILETYPE")));
			    			
			    			MessageDetail mFile = new MessageDetail();
			    			mFile.setFileName(xpp.getAttributeValue(null, "FILENAME"));
			    			mFile.setAddress(xpp.getAttributeValue(null, "URL"));
			    			mFile.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
			    			mFile.setStatus(0);
			    			mFile.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
			    			mFile.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
			    			item.setFile(mFile);
			    			items.add(item);
		    			}else if("CLOUDSEND".equals(xpp.getName())){
		    				item = new Message2();
		    				String time = xpp.getAttributeValue(null, "TIME");
		    				applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
			    			item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
			    			item.setBody(xpp.getAttributeValue(null, "FILENAME"));
			    			item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
			    			item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
			    			item.setMessageKind(1);
			    			item.setThirdPartyId(1);
			    			item.setType(Message2.parseType(xpp.getAttributeValue(null, "FILETYPE")));
			    			
			    			MessageDetail mFile = new MessageDetail();
			    			mFile.setFileName(xpp.getAttributeValue(null, "FILENAME"));
			    			mFile.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
			    			mFile.setStatus(8);
			    			mFile.setAddress(xpp.getAttributeValue(null, "URL"));
			    			mFile.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
			    			mFile.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
			    			item.setFile(mFile);
			    			items.add(item);
		    			}else if("HTTPFILESEND".equals(xpp.getName())){
			    			MessageDetail mFile = new MessageDetail();
			    			mFile.setSupportCloudDisk(parseIntOrZero(xpp.getAttributeValue(null, "CLOUDDISK")));
			    			mFile.setFileKey(xpp.getAttributeValue(null, "FILEKEY"));
			    			mFile.setFileName(xpp.getAttributeValue(null, "FILENAME"));
			    			mFile.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
			    			mFile.setHttpServerHostName(xpp.getAttributeValue(null, "HOSTNAME"));
			    			mFile.setHttpServerFileReceiver(xpp.getAttributeValue(null, "REVUSERKEY"));
			    			mFile.setHttpServerFileName(nullToEmpty(xpp.getAttributeValue(null, "SERVERFILENAME")));
			    			mFile.setHttpServerFilePath(nullToEmpty(xpp.getAttributeValue(null, "SERVERFILEPATH")));
			    			mFile.setStatus(8);
			    			mFile.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
			    			mFile.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
			    			
			    			item = new Message2();
			    			String type = xpp.getAttributeValue(null, "FILETYPE");
			    			// Same type fallback as the in-memory parse, using the file name
			    			// already stored on the detail.
			    			if(TextUtils.isEmpty(type))type = FileTypeUtil.getFileCategory(mFile.getFileName());
		    				item.setType(Message2.parseType(type));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
			    			item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
			    			item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
			    			String time = xpp.getAttributeValue(null, "TIME");
			    			applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
			    			item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
			    			item.setBody(xpp.getAttributeValue(null, "FILENAME"));
			    			item.setMessageKind(1);
			    			item.setThirdPartyId(2);
			    			item.setFile(mFile);
			    			items.add(item);
		    			}else if("HTTPFILEREV".equals(xpp.getName())){
			    			MessageDetail mFile = new MessageDetail();
			    			mFile.setSupportCloudDisk(parseIntOrZero(xpp.getAttributeValue(null, "CLOUDDISK")));
			    			mFile.setFileKey(xpp.getAttributeValue(null, "FILEKEY"));
			    			mFile.setFileName(xpp.getAttributeValue(null, "FILENAME"));
			    			mFile.setFileSize(Long.parseLong(xpp.getAttributeValue(null, "FILESIZE")));
			    			mFile.setHttpServerHostName(xpp.getAttributeValue(null, "HOSTNAME"));
			    			mFile.setHttpServerFileName(nullToEmpty(xpp.getAttributeValue(null, "SERVERFILENAME")));
			    			mFile.setHttpServerFilePath(nullToEmpty(xpp.getAttributeValue(null, "SERVERFILEPATH")));
			    			mFile.setStatus(0);
			    			mFile.setFileRecordTime(parseLongOrMinusOne(xpp.getAttributeValue(null, "RECORDINGTIME")));
			    			mFile.setHasFile(parseFlag(xpp.getAttributeValue(null, "HASFILE")));
			    			
			    			item = new Message2();
			    			String type = xpp.getAttributeValue(null, "FILETYPE");
			    			if(TextUtils.isEmpty(type))type = FileTypeUtil.getFileCategory(mFile.getFileName());
		    				item.setType(Message2.parseType(type));
		    				item.setBookmark(parseIntOrZero(xpp.getAttributeValue(null, "BOOKMARK")));
			    			item.setBookmarkKey(xpp.getAttributeValue(null, "BOOKMARKKEY"));
			    			item.setNumber(xpp.getAttributeValue(null, "NUMBER"));
			    			item.setUserKey(xpp.getAttributeValue(null, "SENDUSERKEY"));
			    			String time = xpp.getAttributeValue(null, "TIME");
			    			applyTime(result, time);
		    				item.setCreateDate(TimeUtils.parseTimestamp(time));
			    			item.setUnreadKey(xpp.getAttributeValue(null, "UNREADED"));
			    			item.setBody(xpp.getAttributeValue(null, "FILENAME"));
			    			item.setMessageKind(1);
			    			item.setThirdPartyId(2);
			    			item.setFile(mFile);
			    			items.add(item);
		    			}else if("THUMBNAIL".equals(xpp.getName())){
		    				// Same thumbnail rule as the in-memory parse: it attaches to the last
		    				// item built and needs a file element before it.
		    				String thumb = xpp.nextText();
		    				if(TextUtils.isEmpty(thumb))item.setPayload((byte[])null);
		    				else item.setPayload(HangulViewUtils.decodeToBytes(thumb));
		    			}
		    			break;
		    		case XmlPullParser.END_TAG:
		    			if("GETFILES".equals(xpp.getName())){
		    				// Count and stop, as in the in-memory parse. An input that ends early
		    				// stops at END_DOCUMENT with no count.
		    				result.setCount(items.size());
		    				loop = true;
		    			}
		    			break;
		    		case XmlPullParser.END_DOCUMENT : 
		    			loop=true;
		    		}
		    	}
		    }catch(XmlPullParserException e) {
			}catch(IOException e){
			}finally{
				// Closing a FileReader can throw IOException, and that is what makes this method
				// declare it. The exception is raised from finally, and it propagates before
				// setItems runs on the next line.
				if(sr!=null) sr.close();
				result.setItems(items);
		    }
			return result;
		}
		/**
		 * Copies a file element's raw TIME string onto the result. It is called once per file
		 * element, so the last call wins, and a null TIME is passed through unchanged.
		 */
		private void applyTime(ItemQueryResult result, String time) {
			result.setTime(time);
		}
		
		/**
		 * Maps null to "" and returns any other string unchanged, an empty one included.
		 */
		private String nullToEmpty(String value) {
			return value == null ? "" : value;
		}
	}

}
