/*
 * Sends a board detail request to the board comment list endpoint on the last session domain and
 * parses the XML reply into one BoardDetailResponse. The constructor builds the URL, upload
 * headers and an XML body from company key, item key, registration time and count, and passes them
 * to XmlRequest with method code 1, which is Volley's POST. fromXML walks the reply with a pull
 * parser: BOARDDATA fills the board info, while BOARDCOMMENTLIST and BOARDFILELIST switch a mode
 * flag that decides whether each later ITEM element becomes a comment or an attachment.
 */
package app.messenger;

import com.android.volley.Response;

import android.content.Context;
import android.util.Xml;

import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardComment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardDetailResponse;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoardDetailRequest extends XmlRequest<BoardDetailResponse> {

	/**
	 * Kept so fromXML can resolve local attachment paths; it is assigned only after the super call
	 * returns.
	 */
	private Context context;

	public BoardDetailRequest(Context context, String companyKey,
			String itemKey, String userKey, boolean enableCrypto,
			String regtime, int count,
			Response.Listener<BoardDetailResponse> listener,
			Response.ErrorListener errorListener) {
		super(1, buildURL(context),
				HttpHeaders.uploadHeaders(SessionUtil.getNewAuthKey(context), userKey, enableCrypto),
				buildRequestBody(companyKey, itemKey, regtime, count),
				listener, errorListener);
		this.context = context;
		// Caching is switched off, so every call goes to the server for the current comment list.
		setShouldCache(false);
	}

	@Override
	protected BoardDetailResponse fromXML(String xml) {
		XmlPullParser parser;
		StringReader in = null;
		BoardDetailResponse detailResponse = new BoardDetailResponse();
		List<BoardComment> comments = new ArrayList<>();
		List<BoardAttachment> attachments = new ArrayList<>();
		BoardInfo boardInfo = new BoardInfo();
		try {
			in = new StringReader(xml);
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in);
			// Starts true, so ITEM elements that come before any list header are read as comments.
			boolean commentParseMode = true;
			boolean endDocument = false;
			// Each pass handles the current event and then advances with next(); the loop ends
			// when next() returns END_DOCUMENT or the current event already is END_DOCUMENT.
			while (!endDocument) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					// BOARDDATA, BOARDCOMMENTLIST, BOARDFILELIST, ITEM
					if ("BOARDDATA".equals(parser.getName())) {
						boardInfo.setUserKey(parser.getAttributeValue(null,
								"USERKEY"));
						boardInfo.setKind(parser.getAttributeValue(null,
								"KIND"));
						boardInfo.setRegTime(parser.getAttributeValue(null,
								"REGTIME"));
						boardInfo.setCommentCount(parser.getAttributeValue(null,
								"COMMENTCOUNT"));
						// nextText() returns the element's text and leaves the parser on its end
						// tag, so the next() at the bottom of the loop moves past BOARDDATA.
						String body = parser.nextText();
						boardInfo.setBodyContent(body);
					} else if ("BOARDCOMMENTLIST".equals(parser
							.getName())) {
						// The count is taken from the COUNT attribute as sent and is not checked
						// against the number of ITEM elements actually parsed.
						detailResponse
								.setCommentCount(Integer.parseInt(parser
										.getAttributeValue(
												null,
												"COUNT")));
						commentParseMode = true;
					} else if ("BOARDFILELIST".equals(parser
							.getName())) {
						detailResponse.setAttachmentCount(Integer
								.parseInt(parser
										.getAttributeValue(
												null,
												"COUNT")));
						commentParseMode = false;
					} else if ("ITEM"
							.equals(parser.getName())) {
						if (commentParseMode) {
							BoardComment comment = new BoardComment();
							comment.setUserKey(parser.getAttributeValue(null,
									"USERKEY"));
							comment.setRegTime(parser.getAttributeValue(null,
									"REGTIME"));
							comment.setCommentKey(parser.getAttributeValue(null,
									"COMMENTKEY"));
							comment.setContentBody(parser.nextText());
							comments.add(comment);
						} else {

							BoardAttachment attachment = new BoardAttachment();
							attachment.setFileKey(parser.getAttributeValue(
									null,
									"FILEKEY"));
							attachment
									.setFileName(parser
											.getAttributeValue(
													null,
													"FILENAME"));
							attachment
									.setFileSize(parser
											.getAttributeValue(
													null,
													// Note: FILESIZE is string not Integer
													"FILESIZE"));
							String bimage = parser
									.getAttributeValue(
											null,
											"BIMAGE");
							// Only the exact value "1" marks a photo; a missing attribute or any
							// other value gives false.
							boolean isPhoto = "1".equals(bimage);
							attachment.setPhoto(isPhoto);
							// The element text is stored as it arrives, without decoding.
							String encodedFile = parser.nextText();
							attachment.setFileBase64(encodedFile);
							String fileExt = FileUtils.getExtension(attachment.getFileName());
							// The local name is the file key plus the extension of FILENAME; for
							// example, key "K1" with name "a.png" resolves "K1.png" through
							// FileStorage.
							String filePath = FileStorage.resolveFilePath(context,attachment.getFileKey() + "." + fileExt);
							attachment.setFilePath(filePath);
							attachments.add(attachment);
						}
					}
					break;

				case XmlPullParser.END_DOCUMENT:
					endDocument = true;
					break;
				}
				if (parser.next() == XmlPullParser.END_DOCUMENT) {
					endDocument = true;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				in.close();
			}
		}
		// The info object and both lists are always set, even when the reply had no matching
		// elements.
		detailResponse.setBoardInfo(boardInfo);
		detailResponse.setBoardComments(comments);
		detailResponse.setBoardAttachments(attachments);

		return detailResponse;
	}

	private static String buildURL(Context context) {
		String url = String.format(Locale.ENGLISH,
				"%s%s/ngw/messenger/messenger_board/boardcomment_list",
				"https://", SessionUtil.getLastDomain(context));
		Logger2.logInfo("BoardDetailRequest", url);
		return url;
	}

	private static String buildRequestBody(String companyKey, String itemKey,
			String regTime, int commentCount) {
		// COUNT is formatted with %d under Locale.ENGLISH, so it is written in ASCII digits; a
		// count of 20 gives <COUNT>20</COUNT>.
		String fmt = "<XML><CN>%s</CN><ITEMKEY>%s</ITEMKEY><REGTIME>%s</REGTIME><COUNT>%d</COUNT></XML>";
		String body = String.format(Locale.ENGLISH, fmt, companyKey, itemKey,
				regTime, commentCount);
		Logger2.logDebug("BoardDetailRequest",body);
		return body;
	}

}
