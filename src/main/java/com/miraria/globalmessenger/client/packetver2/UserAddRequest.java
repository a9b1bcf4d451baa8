/*
 * Builds a USER/USERADD request that adds a list of user keys to a folder, and parses the reply
 * into a KeywordListPacket. toXmlBody joins the keys, each followed by a comma, and always sends
 * an empty GROUPKEY. UserAddParser reads the first USERADD element. It takes RESULT as the status
 * code and FOLDERKEY as the name, and it splits the comma lists in USERKEY and GROUPKEY back into
 * vectors with splitKeys. The string and file overloads share this logic.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Vector;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserAddRequest extends XmlMessage {
	private String folderKey;
	private ArrayList<String> userKeys;

	public UserAddRequest(String folderKey, ArrayList<String> userKeys) {
		this.folderKey = folderKey;
		this.userKeys = userKeys;
	}

	@Override
	public String toXmlBody() {
		// Every key gets a comma after it, so ["a","b"] becomes "a,b,". A null or empty list gives
		// "".
		StringBuilder keys = new StringBuilder();
		if (userKeys != null) {
			for (String key : userKeys) {
				keys.append(key).append(",");
			}
		}

		StringBuilder xml = new StringBuilder();

		xml.append("<USER>");

		xml.append("<USERADD ");
		xml.append("FOLDERKEY=\"").append(folderKey).append("\" ");
		xml.append("USERKEY=\"").append(keys).append("\" ");
		// GROUPKEY is always sent empty, and the folder key and user keys go in unescaped.
		xml.append("GROUPKEY=\"").append("").append("\">");
		xml.append("</USERADD>");

		xml.append("</USER>");

		return xml.toString();
	}

	public static class UserAddParser implements
			ResponseParser<KeywordListPacket> {
		/**
		 * "a,b," splits to ["a","b"], because split drops trailing empty strings. In "a,,b" the
		 * middle empty piece is removed by the isEmpty check, and "" gives an empty vector. A null
		 * input (a missing attribute) makes split throw NullPointerException, which parse does not
		 * catch.
		 */
		private Vector<String> splitKeys(String keys) {
			Vector<String> keysList = new Vector<String>();
			String[] keysArray = keys.split(",");
			if (keysArray.length > 0) {
				for (int i = 0; i < keysArray.length; i++) {
					if (!TextUtils.isEmpty(keysArray[i])) {
						keysList.add(keysArray[i]);
					}
				}
			}
			return keysList;
		}

		@Override
		public KeywordListPacket parse(String xml) {
			KeywordListPacket entry = new KeywordListPacket();

			StringReader reader = null;
			try {
				reader = new StringReader(xml);

				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature(
						XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlPullParser.setInput(reader);

				boolean end = false;
				while (!end) {
					switch (xmlPullParser.next()) {
					case XmlPullParser.START_TAG:
						if ("USERADD".equals(xmlPullParser.getName())) {
							String result = xmlPullParser.getAttributeValue(
									null, "RESULT");

							// A missing or empty RESULT becomes status 0. Non-numeric text makes
							// parseInt throw NumberFormatException, which escapes parse.
							if (TextUtils.isEmpty(result)) {
								entry.setStatusCode(0);
							} else {
								entry.setStatusCode(Integer.parseInt(result));
							}
							
							// The folder key is stored in the packet's name field.
							entry.setName(xmlPullParser.getAttributeValue(null,
									"FOLDERKEY"));

							Vector<String> keys = splitKeys(xmlPullParser
									.getAttributeValue(null, "USERKEY"));
							entry.setUserKeys(keys);
							
							// GROUPKEY goes through the same splitting, so the empty GROUPKEY
							// written by toXmlBody gives an empty vector.
							Vector<String> ignoreKeys = splitKeys(xmlPullParser
									.getAttributeValue(null, "GROUPKEY"));
							entry.ignoreKeywords(ignoreKeys);
							end = true;
						}
						break;

					case XmlPullParser.END_DOCUMENT:
						end = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			return entry;
		}

		/**
		 * Same steps as the string overload. A missing file is caught as an IOException, and a
		 * default packet is returned.
		 */
		@Override
		public KeywordListPacket parse(File file) throws IOException {
			KeywordListPacket entry = new KeywordListPacket();

			FileReader reader = null;
			try {
				reader = new FileReader(file);

				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature(
						XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlPullParser.setInput(reader);

				boolean end = false;
				while (!end) {
					switch (xmlPullParser.next()) {
					case XmlPullParser.START_TAG:
						if ("USERADD".equals(xmlPullParser.getName())) {
							String result = xmlPullParser.getAttributeValue(
									null, "RESULT");

							if (TextUtils.isEmpty(result)) {
								entry.setStatusCode(0);
							} else {
								entry.setStatusCode(Integer.parseInt(result));
							}

							entry.setName(xmlPullParser.getAttributeValue(null,
									"FOLDERKEY"));
							
							Vector<String> keys = splitKeys(xmlPullParser
									.getAttributeValue(null, "USERKEY"));
							entry.setUserKeys(keys);
							
							Vector<String> ignoreKeys = splitKeys(xmlPullParser
									.getAttributeValue(null, "GROUPKEY"));
							entry.ignoreKeywords(ignoreKeys);
							end = true;
						}
						break;

					case XmlPullParser.END_DOCUMENT:
						end = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			return entry;

		}
	}
}
