/*
 * Builds the XML message that takes a user out of a chat room and parses the ROOMOUT reply into a
 * TitleTimestampHolder. The reply's USERKEY goes to the subtitle, ROOMKEY to the title and TIME to
 * the timestamp. Both parse overloads run the same scan, one over a string and one over a file,
 * and stop at the first ROOMOUT element. When parsing fails they return whatever was filled in up
 * to that point.
 */
package app.messenger;

import android.util.Xml;

import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatRoomOutRequest extends XmlMessage {

	private String userKey;
	private String roomKey;

	public ChatRoomOutRequest(String userKey,String roomKey) {
		this.userKey = userKey;
		this.roomKey = roomKey;
	}

	@Override
	public String toXmlBody() {
		// The keys are put straight into the attributes; roomKey "R1" with userKey "U1" gives
		// <CHAT><ROOMOUT ROOMKEY="R1" USERKEY="U1"></ROOMOUT></CHAT>.
		return "<CHAT><ROOMOUT ROOMKEY=\""+roomKey+"\" USERKEY=\""+userKey+"\"></ROOMOUT></CHAT>";
	}


	public static class ChatRoomOutParser implements ResponseParser<TitleTimestampHolder> {

		@Override
		public TitleTimestampHolder parse(String response) {

			// Created before parsing, so a reply without ROOMOUT returns an empty holder, not
			// null.
			TitleTimestampHolder holder = new TitleTimestampHolder();
			StringReader in = null;
			try {
				in = new StringReader(response);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in);
				boolean isEndDocument = false;
				while (!isEndDocument) {
					// next() is called before the first check, so the START_DOCUMENT event is
					// never handled in the switch.
					int type = parser.next();
					switch (type) {
						case XmlPullParser.START_TAG:
							if ("ROOMOUT".equals(parser.getName())) {

								holder.setSubtitle(parser.getAttributeValue(null, "USERKEY"));
								holder.setTitle(parser.getAttributeValue(null, "ROOMKEY"));
								holder.setTimestamp(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
								// only the first ROOMOUT element is read
								isEndDocument = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							isEndDocument = true;
							break;
					}
				}
			} catch (XmlPullParserException e) {
				// return what was parsed so far
			} catch (IOException e) {
				// return what was parsed so far
			} finally {
				if (in != null) {
					in.close();
				}
			}
			return holder;

		}

		@Override
		public TitleTimestampHolder parse(File response) throws IOException {
			TitleTimestampHolder holder = new TitleTimestampHolder();
			// Parse responses
			FileReader in = null;
			try {
				in = new FileReader(response);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in);
				boolean isEndDocument = false;
				while (!isEndDocument) {
					int type = parser.next();
					switch (type) {
						case XmlPullParser.START_TAG:
							if ("ROOMOUT".equals(parser.getName())) {
								holder.setSubtitle(parser.getAttributeValue(null, "USERKEY"));
								holder.setTitle(parser.getAttributeValue(null, "ROOMKEY"));
								holder.setTimestamp(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
								// only the first ROOMOUT element is read
								isEndDocument = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							isEndDocument = true;
							break;
					}
				}
			} catch (XmlPullParserException e) {
				// return what was parsed so far
			} catch (IOException e) {
				// return what was parsed so far
			} finally {
				if (in != null) {
					in.close();
				}
			}
			return holder;

		}
	}

}
