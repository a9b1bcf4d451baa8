/*
 * Builds the XML message that reports a file transfer as finished and parses the MFILEFINISH reply
 * into a StringPairHolder. In the holder, RESULT becomes the status code, FILEKEY the value and
 * ROOMKEY the key. Both parse overloads scan for the first MFILEFINISH element, stop there, and
 * return the partly filled holder when the XML or the reading fails.
 */
package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileFinishRequest extends XmlMessage {

	private String fileKey;

	public FileFinishRequest(String fileKey) {
		this.fileKey = fileKey;
	}

	@Override
	public String toXmlBody() {
		// For file key "F1" this gives <FILE><MFILEFINISH FILEKEY="F1"></MFILEFINISH></FILE>.
		return "<FILE><MFILEFINISH FILEKEY=\""+fileKey+"\"></MFILEFINISH></FILE>";
	}

	public static class FileFinishParser implements ResponseParser<StringPairHolder> {

		@Override
		public StringPairHolder parse(String response) {
			StringPairHolder result = new StringPairHolder();
			// Parse responses
			StringReader in = null;
			try {
				in = new StringReader(response);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in);
				boolean isEndDocument = false;
				while (!isEndDocument) {
					int type = parser.next();
					switch (type) {
						case XmlPullParser.START_TAG:
							if ("MFILEFINISH".equals(parser.getName())) {
								String code = parser.getAttributeValue(null, "RESULT");
								// A missing or empty RESULT gives status code 0, so an absent
								// result cannot be told apart from a literal "0".
								if (TextUtils.isEmpty(code)) {
									result.setStatusCode(0);
								} else {
									result.setStatusCode(Integer.parseInt(code));
								}
								// Note the mapping: the file key goes into the value and the room
								// key into the key.
								result.setValue(parser.getAttributeValue(null, "FILEKEY"));
								result.setKey(parser.getAttributeValue(null, "ROOMKEY"));
								// only the first MFILEFINISH element is read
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
			return result;
		}

		@Override
		public StringPairHolder parse(File response) throws IOException {
			StringPairHolder result = new StringPairHolder();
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
							if ("MFILEFINISH".equals(parser.getName())) {
								String code = parser.getAttributeValue(null, "RESULT");
								if (TextUtils.isEmpty(code)) {
									result.setStatusCode(0);
								} else {
									result.setStatusCode(Integer.parseInt(code));
								}
								result.setValue(parser.getAttributeValue(null, "FILEKEY"));
								result.setKey(parser.getAttributeValue(null, "ROOMKEY"));
								// only the first MFILEFINISH element is read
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
			return result;
		}
	}

}
