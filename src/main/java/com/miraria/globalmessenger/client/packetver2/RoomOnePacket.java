/*
 * Builds a ROOMONE request for one room inside a CHAT element and parses the reply into a
 * RoomDetailResponse holding the room's settings and member list. Each parse method walks pull
 * events in three steps. The ROOMONE start tag fills status, chat flags, alias, key and type, and
 * every ROOM start tag seen before the closing ROOMONE adds a RoomMember to a local Vector. The
 * closing ROOMONE tag then attaches that Vector and ends the loop. The end of the document also
 * ends it, and in that case the member list is never attached.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.client.packetver2.RoomDetailResponse.RoomMember;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomOnePacket extends XmlMessage {
	private String roomKey;
	
	public RoomOnePacket(String roomKey) {
		this.roomKey = roomKey;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		// For roomKey "R1" the body is <CHAT><ROOMONE ROOMKEY="R1"></ROOMONE></CHAT>.
		xml.append("<CHAT>")
				.append("<ROOMONE")
				.append(" ROOMKEY=\"").append(roomKey).append("\"")
				.append("></ROOMONE>")
				.append("</CHAT>");
		return xml.toString();
	}

	public static class ResponseParser implements app.messenger.ResponseParser<RoomDetailResponse> {

		/**
		 * Empty or missing values give 0. Unlike the helper in BookmarkAddPacket, a non-numeric
		 * value throws NumberFormatException, which the catch clauses in parse do not handle.
		 */
		private int parseIntOrZero(String strValue) {
			return TextUtils.isEmpty(strValue) ? 0 : Integer.parseInt(strValue);
		}

		@Override
		public RoomDetailResponse parse(String xmlString) {
			RoomDetailResponse Response = new RoomDetailResponse();
			Vector<RoomMember> rooms = new Vector<RoomMember>();
			StringReader sr = null;
			try {
				sr = new StringReader(xmlString);
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(sr);
				boolean continueParse = true;

				while (continueParse) {
					switch (xpp.next()) {
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();

						if ("ROOMONE".equals(tagName)) {
							// Status 1 is set as soon as the ROOMONE tag is seen, whatever its
							// attributes hold.
							Response.setStatusCode(1);
							Response.setGuestChat(parseIntOrZero(xpp.getAttributeValue(null, "GUESTCHAT")));
							Response.setLiveChat(parseIntOrZero(xpp.getAttributeValue(null, "LIVECHAT")));
							Response.setFireChat(parseIntOrZero(xpp.getAttributeValue(null, "FIRECHAT")));
							String alias = xpp.getAttributeValue(null, "ALIAS");
							// A null or empty ALIAS is stored as "", so once this tag has been
							// read, getAlias on the parsed reply does not return null.
							if(TextUtils.isEmpty(alias))
								Response.setAlias("");
							else 
								Response.setAlias(alias);
								// Runs on both alias branches; only the setAlias call above
								// belongs to the else.
								Response.setRoomKey(xpp.getAttributeValue(null, "ROOMKEY"));
							Response.setType(xpp.getAttributeValue(null, "TYPE"));
						}else if ("ROOM".equals(tagName)) {
							// Any ROOM tag counts, whether or not it sits inside ROOMONE. For
							// <ROOM WHO="u1" NAME="n1"/> the member gets user key u1 and user name
							// n1, and members are added in document order.
							RoomMember rm = new RoomMember();
							rm.setUserKey(xpp.getAttributeValue(null, "WHO"));
							rm.setUserName(xpp.getAttributeValue(null, "NAME"));
							rooms.add(rm);
						} 
						break;
					case XmlPullParser.END_TAG:
						if ("ROOMONE".equals(xpp.getName())) {
							// The Vector is attached only here, so if the document ends or fails
							// before </ROOMONE>, getRooms returns null instead of an empty list.
							Response.setRooms(rooms);
							continueParse = false;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						continueParse = false;
						break;

					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (sr != null) {
					sr.close();
				}
			}
			return Response;
		}

		@Override
		public RoomDetailResponse parse(File response) throws IOException {
			RoomDetailResponse Response = new RoomDetailResponse();
			Vector<RoomMember> rooms = new Vector<RoomMember>();
			FileReader sr = null;
			try {
				sr = new FileReader(response);
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(sr);
				boolean continueParse = true;

				while (continueParse) {
					switch (xpp.next()) {
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();

						if ("ROOMONE".equals(tagName)) {
							Response.setStatusCode(1);
							Response.setGuestChat(parseIntOrZero(xpp.getAttributeValue(null, "GUESTCHAT")));
							Response.setLiveChat(parseIntOrZero(xpp.getAttributeValue(null, "LIVECHAT")));
							Response.setFireChat(parseIntOrZero(xpp.getAttributeValue(null, "FIRECHAT")));
							String alias = xpp.getAttributeValue(null, "ALIAS");
							if(TextUtils.isEmpty(alias))
								Response.setAlias("");
							else 
								Response.setAlias(alias);
								Response.setRoomKey(xpp.getAttributeValue(null, "ROOMKEY"));
							Response.setType(xpp.getAttributeValue(null, "TYPE"));
						}else if ("ROOM".equals(tagName)) {
							RoomMember rm = new RoomMember();
							rm.setUserKey(xpp.getAttributeValue(null, "WHO"));
							rm.setUserName(xpp.getAttributeValue(null, "NAME"));
							rooms.add(rm);
						} 
						break;
					case XmlPullParser.END_TAG:
						if ("ROOMONE".equals(xpp.getName())) {
							Response.setRooms(rooms);
							continueParse = false;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						continueParse = false;
						break;

					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (sr != null) {
					sr.close();
				}
			}
			return Response;
		}
	}
}
