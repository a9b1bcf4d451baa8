/*
 * Builds a request for a room's board list and turns the XML reply into a BoardListResponse. The
 * constructor puts together the URL from the last domain, auth headers with List-Type IMAGE, and
 * an XML body holding the room key and a REGTIME value. It then stores the server host for later
 * use. fromXML walks the reply with a pull parser: top-level ITEM elements become BoardItems, ITEM
 * elements inside ATTACHMENTS become photo attachments of the latest board item, and CONTENT fills
 * that item's body. The earliest REGTIME seen is returned as minTime alongside the list.
 */
package app.messenger;

import com.android.volley.Response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;
import com.miraria.globalmessenger.client.groupware.board.model.BoardListResponse;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoardListRequest extends XmlRequest<BoardListResponse> {
	/**
	 * Holds the host from the session's server info, or an empty string when there is none; it is
	 * used as the host of attachment download URLs.
	 */
	private String userKey;

	public BoardListRequest(Context context, String roomKey, String bindDate,
			Response.Listener<BoardListResponse> listener, Response.ErrorListener errorListener) {
		super(1, buildURL(context), buildHeaders(context, "IMAGE"), buildRequestBody(roomKey,
				bindDate), listener, errorListener);
		setShouldCache(false);

		ServerAddress serverAddr = SessionUtil.getServerInfo(context);
		this.userKey = (serverAddr != null) ? serverAddr.getHost() : "";
	}

	private static String buildURL(Context context) {
		String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/board_list",
				"https://", SessionUtil.getLastDomain(context));
		Logger2.logDebug("BoardListPhotoRequest", url);
		return url;
	}

	private static Map<String, String> buildHeaders(Context context, String listType) {
		Map<String, String> headers = HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context));
		headers.put("List-Type", listType);
		// header values carry credentials, so only the names are logged
		Logger2.logDebug("BoardListPhotoRequest", headers.keySet().toString());
		return headers;
	}

	private static String buildRequestBody(String roomKey, String bindDate) {
		StringBuilder builder = new StringBuilder();
		builder.append("<XML>");
		builder.append("<ROOMKEY>" + roomKey + "</ROOMKEY>");
		builder.append("<REGTIME>" + bindDate + "</REGTIME>");
		// The body always asks for 20 board entries and 5 attachments each, and roomKey and
		// bindDate are inserted as given.
		builder.append("<BOARD_COUNT>20</BOARD_COUNT>");
		builder.append("<ATTACHMENT_COUNT>5</ATTACHMENT_COUNT>");
		builder.append("</XML>");

		Logger2.logDebug("BoardListPhotoRequest", builder.toString());
		return builder.toString();
	}

	public String getUserKey() {
		return userKey;
	}

	@Override
	protected BoardListResponse fromXML(String response) {
		BoardListResponse result = new BoardListResponse();
		List<BoardItem> boardItems = new ArrayList<BoardItem>();
		String minTime = "";

		StringReader in = null;
		try {
			in = new StringReader(response);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in);
			BoardItem item = null;
			ArrayList<BoardAttachment> photoList = null;
			// Tells the two kinds of ITEM apart: it is true from an ATTACHMENTS start tag to its
			// end tag, so only ITEMs nested there are read as attachments.
			boolean isAttachmentsTag = false;
			for (boolean done = false; done != true; ) {
				int eventCode = parser.next();
				// only get element tag
				if (eventCode == XmlPullParser.START_TAG) {
					// check for count tag
					if ("BOARDLIST".equals(parser.getName())) {
						int count = Integer.parseInt(parser.getAttributeValue(null, "COUNT"));
						result.setCount(count);
					}
					// check for attachments tag
					else if ("ATTACHMENTS".equals(parser.getName())) {
						isAttachmentsTag = true;
						// A new list is made for each ATTACHMENTS block and given to the current
						// item at once, so photos added later go into that same list object and no
						// later set call is needed.
						photoList = new ArrayList<BoardAttachment>();
						if (item != null) {
							item.setAttachmentList(photoList);
						}
					}
					// check for item tag
					else if ("ITEM".equals(parser.getName())) {
						// attachment element
						if (isAttachmentsTag == true) {
							String fileKey = parser.getAttributeValue(null, "FILEKEY");
							String fileName = parser.getAttributeValue(null, "FILENAME");
							String fileSize = parser.getAttributeValue(null, "FILESIZE");
							boolean isPhoto = "1".equals(parser.getAttributeValue(null, "BIMAGE"));

							// build download url
							String fileUrl = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/filedownload/%s",
									"https://", getUserKey(), fileKey);

							BoardAttachment photo = new BoardAttachment();
							photo.setFileKey(fileKey);
							photo.setFileName(fileName);
							photo.setFileSize(fileSize);
							photo.setPhoto(isPhoto);
							photo.setFilePathDownload(fileUrl);
							photo.setParent(item.getBoardInfo());

							// Only entries whose BIMAGE is "1" are kept; other files are built and
							// then dropped.
							if (photo.isPhoto()) {
								photoList.add(photo);
							}
						}
						// board list element
						else {
							// parse
							item = new BoardItem();
							item.getBoardInfo().setUserKey(parser.getAttributeValue(null, "USERKEY"));
							item.getBoardInfo().setRegTime(parser.getAttributeValue(null, "REGTIME"));
							item.getBoardInfo().setKind(parser.getAttributeValue(null, "KIND"));
							item.getBoardInfo().setItemKey(parser.getAttributeValue(null, "ITEMKEY"));
							item.getBoardInfo().setCommentCount(parser.getAttributeValue(null, "COMMENTCOUNT"));
							item.getBoardInfo().setCn(parser.getAttributeValue(null, "CN"));

							item.setFileKeys(parser.getAttributeValue(null, "FILEKEYS"));

							boardItems.add(item);

							// store min time
							if (TextUtils.isEmpty(minTime) || minTime.compareTo(item.getBoardInfo().getRegTime()) > 0) {
								minTime = item.getBoardInfo().getRegTime();
							}
						}
					}
					// check for body content
					else if ("CONTENT".equals(parser.getName())) {
						if (item != null) {
							// nextText moves the parser to the CONTENT end tag, so the loop
							// resumes after it.
							item.getBoardInfo().setBodyContent(parser.nextText());
						}
					}
				} else if (eventCode == XmlPullParser.END_TAG) {
					// check for end attachment
					if ("ATTACHMENTS".equals(parser.getName())) {
						isAttachmentsTag = false;
					}
				}
				// exit condition
				else if (eventCode == XmlPullParser.END_DOCUMENT) {
					done = true;
				}
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) in.close();
		}

		result.setMinTime(minTime);
		result.setBoardList(boardItems);
		return result;
	}
}
