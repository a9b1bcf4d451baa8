/*
 * Reads the first COMPANYGROUP element of an XML reply, given as a string or a file, into an
 * AccountMessage. Both parse methods run the same pull loop, which stops at that element or at the
 * end of the document. The LASTMODIFIED_USERLIST attribute becomes the timestamp and MODE becomes
 * the body. MODE "ADD" builds a KeywordGroup from five attributes, "DEL" builds one holding only
 * KEY, and any other mode sets no account. Parse and read errors are caught and ignored, so the
 * caller gets whatever was set before the failure.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import com.miraria.globalmessenger.provider.KeywordGroup;

import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanyGroupParser implements ResponseParser<AccountMessage> {
	
	@Override
	public AccountMessage parse(String xml) {
		final AccountMessage message = new AccountMessage();

		StringReader r = null;
		try {
			r = new StringReader(xml);
			final XmlPullParser p = Xml.newPullParser();
			// With namespace processing off, getName returns the raw tag name, so "COMPANYGROUP"
			// must match the tag exactly, including any prefix.
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			p.setInput(r);

			for (boolean done = false; !done;) {
				// Events other than START_TAG and END_DOCUMENT, such as text or end tags, match no
				// case and the loop simply reads on.
				final int ev = p.next();
				switch (ev) {
				case XmlPullParser.START_TAG:
					if ("COMPANYGROUP".equals(p.getName())) {
						final String rawTime = p.getAttributeValue(null,
								"LASTMODIFIED_USERLIST");
						// A missing or empty attribute gives timestamp 0, and a value such as
						// "12345" gives 12345L.
						if (TextUtils.isEmpty(rawTime)) {
							message.setTimestamp(0L);
						} else {
							message.setTimestamp(Long.parseLong(rawTime));
						}
						
						// MODE is stored as the body, which is then used to pick which
						// attributes to read.
						message.setBody(p.getAttributeValue(null, "MODE"));
						
						if(message.getBody().equals("ADD")){
							KeywordGroup group = new KeywordGroup();
							// HEADER and PKEY pass through orEmpty, so when they are absent they
							// become "", while KEY, NAME and SHORTNAME stay null.
							group.setHeader(orEmpty(p.getAttributeValue(null, "HEADER")));
							group.setKey(p.getAttributeValue(null, "KEY"));
							group.setAlias(p.getAttributeValue(null, "NAME"));
							group.setShortName(p.getAttributeValue(null, "SHORTNAME"));
							group.setPrimaryKey(orEmpty(p.getAttributeValue(null, "PKEY")));
							message.setAccount(group);
						}else if(message.getBody().equals("DEL")){
							// A delete carries only the KEY that identifies the group.
							KeywordGroup group = new KeywordGroup();
							group.setKey(p.getAttributeValue(null, "KEY"));
							message.setAccount(group);
						}
						// Only the first COMPANYGROUP element is read.
						done = true;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					done = true;
					break;
				}
			}
		} catch (XmlPullParserException e) {
			// Malformed input: keep what was parsed so far.
		} catch (IOException e) {
			// Unreadable input: keep what was parsed so far.
		} finally {
			if (r != null) {
				r.close();
			}
		}
		// Returned even after a caught error, so its fields may be partly filled; input without a
		// COMPANYGROUP element leaves the message with its defaults.
		return message;
	}

	@Override
	public AccountMessage parse(File xmlFile) throws IOException {
		final AccountMessage message = new AccountMessage();
		FileReader r = null;

		try {
			// Opening a missing file throws FileNotFoundException, an IOException, which the catch
			// below absorbs, so the caller gets an unfilled message rather than an exception.
			r = new FileReader(xmlFile);
			final XmlPullParser p = Xml.newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			p.setInput(r);

			for (boolean done = false; !done;) {
				final int ev = p.next();
				switch (ev) {
				case XmlPullParser.START_TAG:
					if ("COMPANYGROUP".equals(p.getName())) {
						final String rawTime = p.getAttributeValue(null,
								"LASTMODIFIED_USERLIST");
						if (TextUtils.isEmpty(rawTime)) {
							message.setTimestamp(0L);
						} else {
							message.setTimestamp(Long.parseLong(rawTime));
						}
						// Same steps as the string version: MODE decides which attributes are
						// read.
						message.setBody(p.getAttributeValue(null, "MODE"));
						
						if(message.getBody().equals("ADD")){
							KeywordGroup group = new KeywordGroup();
							group.setHeader(orEmpty(p.getAttributeValue(null, "HEADER")));
							group.setKey(p.getAttributeValue(null, "KEY"));
							group.setAlias(p.getAttributeValue(null, "NAME"));
							group.setShortName(p.getAttributeValue(null, "SHORTNAME"));
							group.setPrimaryKey(orEmpty(p.getAttributeValue(null, "PKEY")));
							message.setAccount(group);
						}else if(message.getBody().equals("DEL")){
							KeywordGroup group = new KeywordGroup();
							group.setKey(p.getAttributeValue(null, "KEY"));
							message.setAccount(group);
						}
						// Only the first COMPANYGROUP element is read.
						done = true;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					done = true;
					break;
				}
			}
		} catch (XmlPullParserException e) {
			// Malformed input: keep what was parsed so far.
		} catch (IOException e) {
			// Unreadable input: keep what was parsed so far.
		} finally {
			if (r != null) {
				// FileReader.close can throw IOException, and the method's throws clause passes it
				// to the caller.
				r.close();
			}
		}
		return message;
	}

	/**
	 * Maps null to "" and returns every other value, including "", unchanged.
	 */
	private String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
