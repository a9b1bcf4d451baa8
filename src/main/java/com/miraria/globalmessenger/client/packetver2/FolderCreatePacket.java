/*
 * Creates a folder on the server. The packet writes a USER/FOLDERCREATE element with the new
 * folder's name, its parent folder key and its own key. FolderCreateResponseParser reads the first
 * FOLDERCREATE element of a reply, from a string or a file, into a TagValueItem holding the result
 * code, name and both keys. Malformed XML and read errors are swallowed, so the caller then gets
 * an item with only the fields set before the error.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FolderCreatePacket extends XmlMessage {

	private String folderKey, folderName, parentFolderKey;

	/**
	 * Arguments arrive as name, folder key, parent key, while toXmlBody writes them in the order
	 * NAME, PFOLDERKEY, FOLDERKEY.
	 */
	public FolderCreatePacket(String folderName, String folderKey, String parentFolderKey) {
		this.folderName = folderName;
		this.folderKey = folderKey;
		this.parentFolderKey = parentFolderKey;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		xml.append("<USER>");
		// Every value is HTML-encoded, so a name like a&b is sent as a&amp;b; a null value is
		// appended as the text null.
		xml.append("<FOLDERCREATE ")
				.append("NAME=\"").append(escapeAttr(folderName)).append("\" ")
				.append("PFOLDERKEY=\"").append(escapeAttr(parentFolderKey)).append("\" ")
				.append("FOLDERKEY=\"").append(escapeAttr(folderKey)).append("\"")
				.append(">")
				.append("</FOLDERCREATE>")
				.append("</USER>");

		return xml.toString();
	}

	private static String escapeAttr(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	public static class FolderCreateResponseParser implements ResponseParser<TagValueItem> {

		@Override
		public TagValueItem parse(String xmlStr) {
            String xmlRoot = "FOLDERCREATE";
            String xmlTagName = "NAME";
            String xmlTagPFOLDERKEY = "PFOLDERKEY";
            String xmlTagFOLDERKEY = "FOLDERKEY";
            String xmlTagResult = "RESULT";

			TagValueItem item = new TagValueItem();
			boolean done = false;
			StringReader stringReader = null;
			try {
				stringReader = new StringReader(xmlStr);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(stringReader);

				// Stops at the first FOLDERCREATE start tag or at end of document, so a reply
				// lacking that tag yields an item with no fields set here.
				while (!done) {
					int eventType = parser.next();
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (xmlRoot.equals(parser.getName())) {
                                // A missing or empty RESULT gives status 0. Non-numeric text makes
                                // Integer.parseInt throw NumberFormatException, which the catches
                                // below do not handle.
                                String result = parser.getAttributeValue(null,xmlTagResult);
                                if(TextUtils.isEmpty(result)) item.setStatusCode(0);
                                else item.setStatusCode(Integer.parseInt(result));
                                item.setName(parser.getAttributeValue(null, xmlTagName));
								item.setParentFolderKey(parser.getAttributeValue(null, xmlTagPFOLDERKEY));
								item.setFolderKey(parser.getAttributeValue(null, xmlTagFOLDERKEY));
								done = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							done = true;
							break;
					}
				}

			} catch (XmlPullParserException e) {

			} catch (IOException e) {

			} finally {
				if (stringReader != null) {
					stringReader.close();
				}
			}
			return item;
		}

		@Override
		public TagValueItem parse(File xmlFile) throws IOException {
            String xmlRoot = "FOLDERCREATE";
            String xmlTagName = "NAME";
            String xmlTagPFOLDERKEY = "PFOLDERKEY";
            String xmlTagFOLDERKEY = "FOLDERKEY";
            String xmlTagResult = "RESULT";

			TagValueItem item = new TagValueItem();
			boolean done = false;
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(xmlFile);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fileReader);

				while (!done) {
					int eventType = parser.next();
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (xmlRoot.equals(parser.getName())) {
                                String result = parser.getAttributeValue(null,xmlTagResult);
                                if(TextUtils.isEmpty(result)) item.setStatusCode(0);
                                else item.setStatusCode(Integer.parseInt(result));
								item.setName(parser.getAttributeValue(null, xmlTagName));
								item.setParentFolderKey(parser.getAttributeValue(null, xmlTagPFOLDERKEY));
								item.setFolderKey(parser.getAttributeValue(null, xmlTagFOLDERKEY));
								done = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							done = true;
							break;
					}
				}


			} catch (XmlPullParserException e) {

			} catch (IOException e) {

			} finally {
				if (fileReader != null) {
					fileReader.close();
				}
			}
			return item;
		}
	}
}
