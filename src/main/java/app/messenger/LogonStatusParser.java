package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogonStatusParser implements XmlParser<ResultHolder2> {
	/**
	 * Returns 0 for null, empty or non-numeric input, for example "abc" gives 0 and "7" gives 7.
	 */
	private int parseIntOrZero(String value) {
		int result = 0;
		if (TextUtils.isEmpty(value)) {
			return result;
		}

		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
			// not a number, keep zero
		}

		return result;
	}

	@Override
	public ResultHolder2 parse(String response) {
		ResultHolder2 result = new ResultHolder2();
		StringReader in = null;
		try {
			in = new StringReader(response);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in);
			for (boolean done = false; done != true; ) {
				int eventCode = parser.next();
				// only get element tag
				if (eventCode == XmlPullParser.START_TAG) {
					if ("LOGONOFF".equals(parser.getName())) {
						ContactList.Item newItem = new ContactList.Item();
						newItem.setLabel(parser.getAttributeValue(null, "USERKEY"));
						// LOGINTYPE is stored as the item's size and LOGIN as its index (the status), both
						// falling back to 0.
						newItem.setSize(parseIntOrZero(parser.getAttributeValue(null, "LOGINTYPE")));
						newItem.setIndex(parseIntOrZero(parser.getAttributeValue(null, "LOGIN")));
						result.setResult(newItem);
						// only the first entry is read
						done = true;
					}
				}
				// exit condition
				else if (eventCode == XmlPullParser.END_DOCUMENT) {
					done = true;
				}
			}

		} catch (XmlPullParserException e) {
			// return what was parsed so far
		} catch (IOException e) {
			// return what was parsed so far
		} finally {
			if (in != null) in.close();
		}

		return result;
	}

	@Override
	public ResultHolder2 parse(File f) throws IOException {
		ResultHolder2 result = new ResultHolder2();
		FileReader in = null;
		try {
			in = new FileReader(f);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in);
			for (boolean done = false; done != true; ) {
				int eventCode = parser.next();
				// only get element tag
				if (eventCode == XmlPullParser.START_TAG) {
					if ("LOGONOFF".equals(parser.getName())) {
						ContactList.Item newItem = new ContactList.Item();
						newItem.setLabel(parser.getAttributeValue(null, "USERKEY"));
						newItem.setSize(parseIntOrZero(parser.getAttributeValue(null, "LOGINTYPE")));
						newItem.setIndex(parseIntOrZero(parser.getAttributeValue(null, "LOGIN")));
						result.setResult(newItem);
						// only the first entry is read
						done = true;
					}
				}
				// exit condition
				else if (eventCode == XmlPullParser.END_DOCUMENT) {
					done = true;
				}
			}

		} catch (XmlPullParserException e) {
			// return what was parsed so far
		} catch (IOException e) {
			// return what was parsed so far
		} finally {
			if (in != null) in.close();
		}

		return result;
	}
}
