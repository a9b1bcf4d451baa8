/*
 * Builds the XML body that asks the server to create a chat room for a list of user ids, and
 * parses the server's ROOMCREATE reply. The nested parser reads only the first ROOMCREATE element,
 * from a string or a file, and stores its RESULT, ROOMKEY and TAG in a RoomCreateResult. XML and
 * I/O errors are swallowed, leaving a partial or empty result.
 */
package app.messenger;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.miraria.globalmessenger.util.TimeUtils;

/*
 * <CHAT><ROOMCREATE TAG="20121026140233"> <ROOM WHO="user1"></ROOM> <ROOM
 * WHO="user3"></ROOM> </ROOMCREATE> </CHAT>
 */

public class RoomCreateRequest extends XmlMessage {
	private List<String> userIds;
	private String tag;

	public RoomCreateRequest(List<String> userIds, String tag) {
		this.userIds = userIds;
		this.tag = tag;
	}

	@Override
	public String toXmlBody() {
		// Example: ids [user1, user3] with tag T give <CHAT><ROOMCREATE TAG="T"><ROOM
		// WHO="user1"></ROOM><ROOM WHO="user3"></ROOM></ROOMCREATE></CHAT>, and an empty list
		// gives no ROOM children. Values are inserted without escaping, so ids and tag must not
		// contain quotes, < or &.
		StringBuilder sb = new StringBuilder();

		sb.append("<CHAT><ROOMCREATE TAG=");
		sb.append("\"").append(tag).append("\"").append(">");
		for (String userid : userIds) {
			sb.append("<ROOM");
			sb.append(" WHO=\"").append(userid).append("\"");
			sb.append("></ROOM>");
		}
		sb.append("</ROOMCREATE></CHAT>");

		return sb.toString();
	}

	public static class RoomCreateParser implements XmlParser<RoomCreateResult> {

		@Override
		public RoomCreateResult parse(String xml) {
			final RoomCreateResult result = new RoomCreateResult();

			StringReader reader = null;
			try {
				reader = new StringReader(xml);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

				parser.setInput(reader);

				int parserEvent;
				boolean done = false;
				while (!done) {
					parserEvent = parser.next();

					switch (parserEvent) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						if ("ROOMCREATE".equals(parser.getName())) {
							// A missing or non-numeric RESULT throws NumberFormatException, which
							// escapes the parser because only XML and I/O errors are caught.
							result.setStatusCode(Integer.parseInt(parser.getAttributeValue(null, "RESULT")));
							result.setValue(parser.getAttributeValue(null, "ROOMKEY"));
							// The timestamp is the local clock at parse time, not a value from the
							// reply.
							result.setTimestamp(TimeUtils.currentTimeMillis());
							result.setLabel(parser.getAttributeValue(null, "TAG"));
							// only the first ROOMCREATE element is read
							done = true;
						}
						break;

					case XmlPullParser.END_TAG:
						break;

					case XmlPullParser.END_DOCUMENT:
						done = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {

			} catch (IOException e) {

			} finally {
				if (reader != null) reader.close();
			}

			return result;
		}

		@Override
		public RoomCreateResult parse(File file) throws IOException {
			RoomCreateResult result = new RoomCreateResult();

			FileReader reader = null;
			try {
				reader = new FileReader(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

				parser.setInput(reader);

				int parserEvent;
				boolean done = false;
				while (!done) {
					parserEvent = parser.next();

					switch (parserEvent) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						if ("ROOMCREATE".equals(parser.getName())) {
							result.setStatusCode(Integer.parseInt(parser.getAttributeValue(null, "RESULT")));
							result.setValue(parser.getAttributeValue(null, "ROOMKEY"));
							result.setTimestamp(TimeUtils.currentTimeMillis());
							result.setLabel(parser.getAttributeValue(null, "TAG"));
							// only the first ROOMCREATE element is read
							done = true;
						}
						break;

					case XmlPullParser.END_TAG:
						break;

					case XmlPullParser.END_DOCUMENT:
						done = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {

			} catch (IOException e) {

			} finally {
				if (reader != null) reader.close();
			}

			return result;
		}
		
	}
}
