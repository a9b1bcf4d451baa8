/*
 * Reads an HTTPFILEREQ reply into a FileInfo2, from a string or from a file, with the same
 * pull-parser loop in both parse methods. The loop runs to the end of the document, so a later
 * HTTPFILEREQ or THUMBNAIL overwrites an earlier one. The three number helpers treat missing input
 * differently: parseLong and parseInt return 0, while parseLongOrDefault returns -1. XML and I/O
 * errors are swallowed and the partly filled FileInfo2 is returned.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import com.miraria.core.util.HangulViewUtils;

import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpFileRequestParser implements ResponseParser<FileInfo2> {
	/**
	 * Null or empty text gives 0. Any other text goes straight to Long.parseLong, so "12x" throws
	 * NumberFormatException, which the parse methods' catch clauses do not cover.
	 */
	private long parseLong(String value) {
		if( TextUtils.isEmpty(value) ) return 0;
		return Long.parseLong(value);
	}

	/**
	 * Null, empty or non-numeric text all give 0.
	 */
	private int parseInt(String value) {
		int ret = 0;
		if( TextUtils.isEmpty(value) ) return ret;
		try {
			ret = Integer.parseInt(value);
		} catch(Exception e) {
		}
		return ret;
	}

	/**
	 * Missing, empty or non-numeric text gives -1. For example, "" gives -1 and "90" gives 90, so
	 * an absent RECORDINGTIME can be told apart from a recorded 0.
	 */
	private long parseLongOrDefault(String value) {
		long ret = -1;
		try {
			if( TextUtils.isEmpty(value) ) return ret;
			ret = Long.parseLong(value);
		} catch(Exception e) {
		}
		return ret;
	}

	@Override
	public FileInfo2 parse(String body) {
		StringReader reader = null;
		FileInfo2 rs = new FileInfo2();
		try {
			reader = new StringReader(body);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);
			int event;
			boolean stop = false;
			String tag;
			// reads until the end of the document
			while( !stop ) {
				event = parser.next();
				if( event==XmlPullParser.END_DOCUMENT ) {
					stop = true;
				} else if( event==XmlPullParser.START_TAG ) {
					tag = parser.getName();
					// Attributes go into FileInfo2 fields with other names: CLOUDDISK becomes the
					// status, FILEKEY the name, HOSTNAME the digest, NAME the fileName, RECVER the
					// path, ROOMKEY the checksum, SENDER the url, SERVERFILENAME the signature,
					// SERVERPATH the hash, TIME the offset and RECORDINGTIME the total. PATH is
					// handed to noopTitle.
					if( "HTTPFILEREQ".equals(tag) ) {  
						rs.setStatus(parseInt(parser.getAttributeValue(null, "CLOUDDISK")));
						rs.setName(parser.getAttributeValue(null, "FILEKEY"));
						rs.setFileType(parser.getAttributeValue(null, "FILETYPE"));
						rs.setDigest(parser.getAttributeValue(null, "HOSTNAME"));
						rs.setFileName(parser.getAttributeValue(null, "NAME"));
						rs.setNumber(parser.getAttributeValue(null, "NUMBER"));
						rs.noopTitle(parser.getAttributeValue(null, "PATH"));
						rs.setPath(parser.getAttributeValue(null, "RECVER"));
						rs.setChecksum(parser.getAttributeValue(null, "ROOMKEY"));
						rs.setUrl(parser.getAttributeValue(null, "SENDER"));
						// nullToEmpty keeps the signature and hash non-null: a missing attribute
						// becomes "".
						rs.setSignature(nullToEmpty(parser.getAttributeValue(null, "SERVERFILENAME")));
						rs.setHash(nullToEmpty(parser.getAttributeValue(null, "SERVERPATH")));
						rs.setSize(parseLong(parser.getAttributeValue(null, "SIZE")));
						rs.setOffset(parseLong(parser.getAttributeValue(null, "TIME")));
						rs.setTotal(parseLongOrDefault(parser.getAttributeValue(null, "RECORDINGTIME")));
					} else if( "THUMBNAIL".equals(tag) ) {
						// nextText leaves the parser on the THUMBNAIL end tag, and empty text sets
						// null content instead of being decoded.
						String thumbnail = parser.nextText();
						if( TextUtils.isEmpty(thumbnail) ) {
							rs.setContent(null);
						} else {
							byte[] buffer = HangulViewUtils.decodeBytes(thumbnail);
							rs.setContent(buffer);
						}
					}
				}
			}
		} catch(XmlPullParserException e){
			
		} catch(IOException e){
			
		} finally {
			if( reader!=null ) reader.close();
		}
		return rs;
	}

	@Override
	public FileInfo2 parse(File in) throws IOException {
		FileReader reader = null;
		FileInfo2 rs = new FileInfo2();
		try {
			reader = new FileReader(in);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);
			int event;
			boolean stop = false;
			String tag;
			// reads until the end of the document
			while( !stop ) {
				event = parser.next();
				if( event==XmlPullParser.END_DOCUMENT ) {
					stop = true;
				} else if( event==XmlPullParser.START_TAG ) {
					tag = parser.getName();
					if( "HTTPFILEREQ".equals(tag) ) {  
						rs.setStatus(parseInt(parser.getAttributeValue(null, "CLOUDDISK")));
						rs.setName(parser.getAttributeValue(null, "FILEKEY"));
						rs.setFileType(parser.getAttributeValue(null, "FILETYPE"));
						rs.setDigest(parser.getAttributeValue(null, "HOSTNAME"));
						rs.setFileName(parser.getAttributeValue(null, "NAME"));
						rs.setNumber(parser.getAttributeValue(null, "NUMBER"));
						rs.noopTitle(parser.getAttributeValue(null, "PATH"));
						rs.setPath(parser.getAttributeValue(null, "RECVER"));
						rs.setChecksum(parser.getAttributeValue(null, "ROOMKEY"));
						rs.setUrl(parser.getAttributeValue(null, "SENDER"));
						rs.setSignature(nullToEmpty(parser.getAttributeValue(null, "SERVERFILENAME")));
						rs.setHash(nullToEmpty(parser.getAttributeValue(null, "SERVERPATH")));
						rs.setSize(parseLong(parser.getAttributeValue(null, "SIZE")));
						rs.setOffset(parseLong(parser.getAttributeValue(null, "TIME")));
						rs.setTotal(parseLongOrDefault(parser.getAttributeValue(null, "RECORDINGTIME")));
					} else if( "THUMBNAIL".equals(tag) ) {
						String thumbnail = parser.nextText();
						if( TextUtils.isEmpty(thumbnail) ) {
							rs.setContent(null);
						} else {
							byte[] buffer = HangulViewUtils.decodeBytes(thumbnail);
							rs.setContent(buffer);
						}
					}
				}
			}
		} catch(XmlPullParserException e){
			
		} catch(IOException e){
			
		} finally {
			if( reader!=null ) reader.close();
		}
		return rs;
	}

	/**
	 * Null becomes "", and any other value, including "", is returned unchanged.
	 */
	private String nullToEmpty(String value) {
		return null==value ? "" : value;
	}
}
