package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the STATUS attribute of the first CLOSE element into the status code; with no CLOSE
 * element the result keeps its default code.
 */
public class CloseStatusParser implements XmlParser<EmptyResult> {
	@Override
	public EmptyResult parse(String response) {
		EmptyResult result = new EmptyResult();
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
					if ("CLOSE".equals(parser.getName())) {
						String status = parser.getAttributeValue(null, "STATUS");
						// A missing STATUS gives 0, while a non-numeric one throws
						// NumberFormatException out of parse.
						if (TextUtils.isEmpty(status)) result.setStatusCode(0);
						else result.setStatusCode(Integer.parseInt(status));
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
	public EmptyResult parse(File f) throws IOException {
		EmptyResult result = new EmptyResult();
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
					if ("CLOSE".equals(parser.getName())) {
						String status = parser.getAttributeValue(null, "STATUS");
						if (TextUtils.isEmpty(status)) result.setStatusCode(0);
						else result.setStatusCode(Integer.parseInt(status));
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
