/*
 * Reads the first COMPANYGROUP element of an XML string or file into a CompanyGroupResult.
 * LASTMODIFIED_USERLIST becomes the version and MODE becomes the name, and an ADD or DEL mode also
 * attaches a KeywordGroup built from the element's attributes. Both parse methods run the same
 * pull loop and stop at that element or at the end of the document. XML and I/O errors are
 * swallowed, so a malformed document yields whatever was filled in before the error, possibly an
 * empty result.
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

import com.miraria.globalmessenger.provider.KeywordGroup;

public class CompanyGroupParser implements XmlParser<CompanyGroupResult> {

	@Override
	public CompanyGroupResult parse(String xml) {
		final CompanyGroupResult result = new CompanyGroupResult();

		StringReader reader = null;
		try {
			reader = new StringReader(xml);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			parser.setInput(reader);

			int parserEvent;
			boolean done = false;
			// Events with no case here, such as text, are skipped; a document without COMPANYGROUP
			// is read through to END_DOCUMENT.
			while (!done) {
				parserEvent = parser.next();

				switch (parserEvent) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if ("COMPANYGROUP".equals(parser.getName())) {
						String lastModified = parser.getAttributeValue(null, "LASTMODIFIED_USERLIST");

						// A missing or empty attribute gives version 0. A non-numeric value throws
						// NumberFormatException, which the catch blocks below do not handle.
						if (TextUtils.isEmpty(lastModified)) {
							result.setVersion(0L);
						} else {
							result.setVersion(Long.parseLong(lastModified));
						}

						result.setName(parser.getAttributeValue(null, "MODE"));
						// A missing MODE attribute makes getName() null and this call throws.
						// Modes other than ADD or DEL leave the group list empty.
						if (result.getName().equals("ADD")) {
							KeywordGroup group = new KeywordGroup();

							// HEADER and PKEY default to an empty string through emptyIfNull,
							// while KEY, NAME and SHORTNAME stay null when absent.
							group.setHeader(emptyIfNull(parser.getAttributeValue(null, "HEADER")));
							group.setKey(parser.getAttributeValue(null, "KEY"));
							group.setAlias(parser.getAttributeValue(null, "NAME"));
							group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
							group.setPrimaryKey(emptyIfNull(parser.getAttributeValue(null, "PKEY")));

							result.setProvider(group);
						} else if (result.getName().equals("DEL")) {
							// A deletion carries only the key, so the other group fields are left
							// unset.
							KeywordGroup group = new KeywordGroup();

							group.setKey(parser.getAttributeValue(null, "KEY"));

							result.setProvider(group);
						}
						// only the first COMPANYGROUP element is read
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
	public CompanyGroupResult parse(File file) throws IOException {
		CompanyGroupResult result = new CompanyGroupResult();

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
					if ("COMPANYGROUP".equals(parser.getName())) {
						String lastModified = parser.getAttributeValue(null, "LASTMODIFIED_USERLIST");

						if (TextUtils.isEmpty(lastModified)) {
							result.setVersion(0L);
						} else {
							result.setVersion(Long.parseLong(lastModified));
						}

						result.setName(parser.getAttributeValue(null, "MODE"));
						if (result.getName().equals("ADD")) {
							KeywordGroup group = new KeywordGroup();

							group.setHeader(emptyIfNull(parser.getAttributeValue(null, "HEADER")));
							group.setKey(parser.getAttributeValue(null, "KEY"));
							group.setAlias(parser.getAttributeValue(null, "NAME"));
							group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
							group.setPrimaryKey(emptyIfNull(parser.getAttributeValue(null, "PKEY")));

							result.setProvider(group);
						} else if (result.getName().equals("DEL")) {
							KeywordGroup group = new KeywordGroup();

							group.setKey(parser.getAttributeValue(null, "KEY"));

							result.setProvider(group);
						}
						// only the first COMPANYGROUP element is read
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

	
	private String emptyIfNull(String value) {
		return (value == null) ? "" : value;
	}
}
