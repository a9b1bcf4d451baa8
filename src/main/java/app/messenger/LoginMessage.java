/*
 * Builds the login request body as a USER/LOGIN XML element and turns the server's reply into a
 * MessageItem. The constructor stores credentials and device details, and toXmlBody writes them as
 * attributes. ResponseParser walks the reply with a pull parser. A LOGIN tag creates the item and,
 * on a positive RESULT, fills it from attributes, while later SUPPORT, AGREEITEM/ITEM, MENU and
 * PRIVILEDGE tags add to that same item. The string and file overloads of parse run the same loop
 * and differ only in the reader they open and close.
 */
package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import com.miraria.core.util.HangulViewUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginMessage extends XmlMessage {
	private String userId;
	private String password;
	private String domain;
	private String pushToken;
	private String deviceId;
	/**
	 * Written as ZIP="1" when true and ZIP="0" when false.
	 */
	boolean zip;
	/**
	 * Holds the webSessId constructor argument, not user_no; together with userName it switches on
	 * the HTTPLOGIN attributes.
	 */
	private String userNo;
	private String userName;

	public LoginMessage(String userId, String password, String domain,
			String pushToken, String deviceId, long user_no, boolean zip,
			String webSessId, String userName) {
		// Clears the enabled flag inherited from XmlMessage.
		super.enabled = false;
		this.userId = userId;
		this.password = password;
		this.domain = domain;
		this.pushToken = pushToken;

		// A null or empty push token is replaced by a fixed token string, so PUSHTOKEN is never
		// empty in the request body.
		if (TextUtils.isEmpty(pushToken)) {
			this.pushToken = "JkCjMsudAcNbbkwwvv016VaZMzxuOyaA";
		}

		this.deviceId = deviceId;

		this.zip = zip;
		this.userName = userName;
		this.userNo = webSessId;

	}

	/**
	 * Only ID and PASS go through escapeHtml; the other values are inserted as they are. Example
	 * with zip true and no userNo: <USER><LOGIN ID="a" PASS="b" ... ZIP="1" /></USER>.
	 */
	@Override
	public String toXmlBody() {
		StringBuilder builder = new StringBuilder();
		builder.append("<USER>").append("<LOGIN ID=\"")
				.append(escapeHtml(userId)).append("\" ")
				.append("PASS=\"" + escapeHtml(password) + "\" ")
				.append("DOMAIN=\"" + domain + "\" ")
				.append("DEVICEMODEL=\"" + HangulViewUtils.getDeviceName() + "\" ")
				.append("DEVICEID=\"" + deviceId + "\" ")
				.append("DEVICE=\"" + "ANDROID" + "\" ")
				.append("PUSHTOKEN=\"" + pushToken + "\" ")
				.append("ZIP=\"" + (zip ? 1 : 0) + "\" ");

		// HTTPLOGIN, USERNO, USERCN and LANGUAGE are added only when both userNo and userName are
		// non-empty; LANGUAGE is the default locale's language code, such as "en".
		if (!TextUtils.isEmpty(userNo) && !TextUtils.isEmpty(userName)) {
			builder.append("HTTPLOGIN=\"1\" ").append("USERNO=\"")
					.append(userNo).append("\" ").append("USERCN=\"")
					.append(userName).append("\" ").append("LANGUAGE=\"")
					.append(Locale.getDefault().getLanguage()).append("\" ");
		}
		// Self-closes LOGIN before closing USER.
		builder.append("/>").append("</USER>");
		return builder.toString();
	}

	/**
	 * Turns a login reply into one MessageItem, or null when no LOGIN element is read; both parse
	 * overloads share the helpers in this class.
	 */
	public static class ResponseParser implements XmlParser<MessageItem> {

		/**
		 * Null or empty gives 0; any other non-numeric text, such as "abc", throws
		 * NumberFormatException.
		 */
		private int parseIntOrZero(String str) {
			return TextUtils.isEmpty(str) ? 0 : Integer.parseInt(str);
		}

		/**
		 * Like parseIntOrZero but clamps negatives: "-3" gives 0, "7" gives 7, empty gives 0.
		 */
		private int parseNonNegativeInt(String name) {
			if (TextUtils.isEmpty(name)) {
				return 0;
			}

			return Math.max(Integer.parseInt(name), 0);
		}

		/**
		 * Swallows every parse failure, including null input, so null or "x" both give 0.
		 */
		private int parseIntOrZeroOnError(String name) {
			try {
				return Integer.parseInt(name);
			} catch (Exception ignore) {
				return 0;
			}
		}

		/**
		 * Parses an XML string and stops at the end of USER, at the end of the document or at the
		 * first parser or I/O error, returning whatever item was built by then.
		 */
		@Override
		public MessageItem parse(String body) {
			MessageItem item = null;
			Vector<MessageItem.Attachment> attachments = null;

			// agreeTag is true between the AGREEITEM start and end tags, so only ITEM elements
			// inside it become attachments; end drives the read loop.
			boolean agreeTag = false;
			boolean end = false;

			StringReader stringReader = null;
			try {
				stringReader = new StringReader(body);
				XmlPullParser parser = Xml.newPullParser();
				// With namespace processing off, tag names are compared as plain strings such as
				// "LOGIN".
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(stringReader);

				while (!end) {
					try {
						switch (parser.next()) {
						case XmlPullParser.START_TAG:
							// Each LOGIN start replaces the item and its attachments list; later
							// tags write into this latest item.
							if ("LOGIN".equals(parser.getName())) {
								item = new MessageItem();

								attachments = new Vector<MessageItem.Attachment>();
								item.setAttachments(attachments);

								int result = parseIntOrZero(parser
										.getAttributeValue(null, "RESULT"));
								item.setStatusCode(result);
								// the login time is when the answer arrived
								item.setCreatedAt(System.currentTimeMillis());

								// A RESULT of 0 or below keeps only the status code, the creation
								// time and an empty attachments list in the item.
								if (result > 0) {
									item.setLocation(parser.getAttributeValue(
											null, "USERKEY"));
									item.setAuthor(parser.getAttributeValue(
											null, "NICKNAME"));
									item.setUserName(parser.getAttributeValue(
											null, "USERNAME"));
									item.setId(parser.getAttributeValue(null,
											"ID"));

									// Each of the three timestamps falls back to 0 when its
									// attribute is missing or not a long, since Long.parseLong
									// throws on null as well.
									long favTime = 0;
									try {
										favTime = Long.parseLong(parser
												.getAttributeValue(null,
														"LASTMODIFIED_FAVLIST"));
									} catch (Exception ignore) {
									}
									item.setSentTime(favTime);

									long userTime = 0;
									try {
										userTime = Long.parseLong(parser
												.getAttributeValue(null,
														"LASTMODIFIED_USERLIST"));
									} catch (Exception ignore) {
									}
									item.setUserListTime(userTime);

									long usermodTime = 0;
									try {
										usermodTime = Long.parseLong(parser
												.getAttributeValue(null,
														"LAST_USERMODTIME"));
									} catch (Exception ignore) {
									}
									item.setTimestamp(usermodTime);

									String sex = parser.getAttributeValue(null,
											"SEX");

									// A missing SEX defaults to 1, while a missing ENABLEPUSH or
									// NEWCHATLOG defaults to 0.
									if (TextUtils.isEmpty(sex)) {
										item.setSex(1);
									} else {
										item.setSex(Integer.parseInt(sex));
									}

									item.setBody(parser.getAttributeValue(null,
											"AUTHKEY"));
									item.setCount(parseIntOrZeroOnError(parser
											.getAttributeValue(null,
													"ROOMADMIN")));
									item.setAuthor2(parser.getAttributeValue(
											null, "MYSIP"));
									item.setOwnerName(parser
											.getAttributeValue(null, "MYSIPPASS"));
									item.setMobilePhone(parser
											.getAttributeValue(null,
													"MOBILEPHONE"));
									item.setLocalPhone(parser
											.getAttributeValue(null,
													"LOCALPHONE"));
									item.setTimeText(parser.getAttributeValue(
											null, "AUTOLOGINKEY"));
									item.setPriority(parseNonNegativeInt(parser
											.getAttributeValue(null, "MEMO")));
									item.setPasswordSet(parseIntOrZeroOnError(parser
											.getAttributeValue(null,
													"SETPASSWORD")));

									String app_new = parser.getAttributeValue(
											null, "ENABLEPUSH");

									if (TextUtils.isEmpty(app_new)) {
										item.setKind(0);
									} else {
										item.setKind(Integer.parseInt(app_new));
									}

									String newchatlog = parser
											.getAttributeValue(null,
													"NEWCHATLOG");

									if (TextUtils.isEmpty(newchatlog)) {
										item.setNewChatLog(0);
									} else {
										item.setNewChatLog(Integer
												.parseInt(newchatlog));
									}

									// The version text is passed unparsed to onTimeTextChanged.
									item.onTimeTextChanged(parser
											.getAttributeValue(null,
													"LATEST_ANDROID_VER"));
								} else {
									// login rejected: stop reading
									return item;
								}

							} else if ("SUPPORT"
									.equals(parser.getName())) {
								// nextText reads the element's text and moves the parser onto its
								// end tag, so the END_TAG case never sees SUPPORT or ITEM.
								item.setSubjectText(parser.nextText());
							} else if ("AGREEITEM".equals(parser.getName())) {
								agreeTag = true;
							} else if (agreeTag && "ITEM".equals(parser.getName())) {
								int enabled = parseIntOrZeroOnError(parser
										.getAttributeValue(null, "ENABLE"));
								String type = parser.nextText();

								// attachments is set together with item on LOGIN, so ITEM tags
								// read before any LOGIN are dropped.
								if (attachments != null) {
									attachments
											.add(new MessageItem.Attachment(
													type, enabled));
								}
							} else if ("MENU".equals(parser.getName())) {
								// WEBDISK falls back to 1 when it is missing or not a number.
								item.setPage(parseIntOrDefault(parser
										.getAttributeValue(null, "WEBDISK"), 1));
								// POSTIT sets scale; PRIVILEDGE's ROOMINVITE goes to the avatar url slot.
								item.setScale(parseIntOrDefault(parser
										.getAttributeValue(null, "POSTIT"), 1));
							} else if ("PRIVILEDGE".equals(parser.getName())) {
								// The three room permissions are stored as raw strings, without
								// parsing.
								item.setFileName(parser.getAttributeValue(null,
										"ROOMCREATE"));
								item.setAvatarUrl(parser.getAttributeValue(null,
										"ROOMINVITE"));
								item.setSender(parser.getAttributeValue(null,
										"ROOMOUT"));
							}

							break;
						// A non-USER end tag other than AGREEITEM uses continue to go to the next
						// event. The USER end tag has no break and falls through to END_DOCUMENT,
						// ending the loop.
						case XmlPullParser.END_TAG:
							if ("AGREEITEM".equals(parser.getName())) {
								agreeTag = false;
								break;
							} else if (!"USER".equals(parser.getName())) {
								continue;
							}

						case XmlPullParser.END_DOCUMENT:
							end = true;
							break;
						}
					} catch (XmlPullParserException e) {
						// A malformed document or a read error ends the loop instead of failing,
						// so the partial item is returned.
						end = true;
					} catch (IOException e) {
						end = true;
					}
				}
			} catch (XmlPullParserException e) {
				// parser setup failed: nothing parsed
			} finally {
				// Also runs on the early return for a rejected login.
				if (stringReader != null)
					stringReader.close();
			}

			return item;
		}

		/**
		 * "3" gives 3, while null or "x" give alt; the MENU values use 1 as alt.
		 */
		private int parseIntOrDefault(String name, int alt) {
			try {
				return Integer.parseInt(name);
			} catch (Exception ignore) {
				return alt;
			}
		}

		/**
		 * Runs the same loop as the string overload over a FileReader. A file that cannot be
		 * opened yields null, and the declared IOException can come only from closing the reader.
		 */
		@Override
		public MessageItem parse(File file) throws IOException {
			MessageItem item = null;
			Vector<MessageItem.Attachment> attachments = null;

			boolean agreeTag = false;
			boolean end = false;

			FileReader reader = null;
			try {
				reader = new FileReader(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(reader);

				while (!end) {
					try {
						switch (parser.next()) {
						case XmlPullParser.START_TAG:
							// This branch matches the string overload field for field; a change to
							// either parse method needs the same change in the other.
							if ("LOGIN".equals(parser.getName())) {
								item = new MessageItem();

								attachments = new Vector<MessageItem.Attachment>();
								item.setAttachments(attachments);

								int result = parseIntOrZero(parser
										.getAttributeValue(null, "RESULT"));
								item.setStatusCode(result);
								// the login time is when the answer arrived
								item.setCreatedAt(System.currentTimeMillis());

								if (result > 0) {
									item.setLocation(parser.getAttributeValue(
											null, "USERKEY"));
									item.setAuthor(parser.getAttributeValue(
											null, "NICKNAME"));
									item.setUserName(parser.getAttributeValue(
											null, "USERNAME"));
									item.setId(parser.getAttributeValue(null,
											"ID"));

									long favTime = 0;
									try {
										favTime = Long.parseLong(parser
												.getAttributeValue(null,
														"LASTMODIFIED_FAVLIST"));
									} catch (Exception ignore) {
									}
									item.setSentTime(favTime);

									long userTime = 0;
									try {
										userTime = Long.parseLong(parser
												.getAttributeValue(null,
														"LASTMODIFIED_USERLIST"));
									} catch (Exception ignore) {
									}
									item.setUserListTime(userTime);

									long usermodTime = 0;
									try {
										usermodTime = Long.parseLong(parser
												.getAttributeValue(null,
														"LAST_USERMODTIME"));
									} catch (Exception ignore) {
									}
									item.setTimestamp(usermodTime);

									String sex = parser.getAttributeValue(null,
											"SEX");

									if (TextUtils.isEmpty(sex)) {
										item.setSex(1);
									} else {
										item.setSex(Integer.parseInt(sex));
									}

									item.setBody(parser.getAttributeValue(null,
											"AUTHKEY"));
									item.setCount(parseIntOrZeroOnError(parser
											.getAttributeValue(null,
													"ROOMADMIN")));
									item.setAuthor2(parser.getAttributeValue(
											null, "MYSIP"));
									item.setOwnerName(parser
											.getAttributeValue(null, "MYSIPPASS"));
									item.setMobilePhone(parser
											.getAttributeValue(null,
													"MOBILEPHONE"));
									item.setLocalPhone(parser
											.getAttributeValue(null,
													"LOCALPHONE"));
									item.setTimeText(parser.getAttributeValue(
											null, "AUTOLOGINKEY"));
									item.setPriority(parseNonNegativeInt(parser
											.getAttributeValue(null, "MEMO")));
									item.setPasswordSet(parseIntOrZeroOnError(parser
											.getAttributeValue(null,
													"SETPASSWORD")));

									String app_new = parser.getAttributeValue(
											null, "ENABLEPUSH");

									if (TextUtils.isEmpty(app_new)) {
										item.setKind(0);
									} else {
										item.setKind(Integer.parseInt(app_new));
									}

									String newchatlog = parser
											.getAttributeValue(null,
													"NEWCHATLOG");

									if (TextUtils.isEmpty(newchatlog)) {
										item.setNewChatLog(0);
									} else {
										item.setNewChatLog(Integer
												.parseInt(newchatlog));
									}

									item.onTimeTextChanged(parser
											.getAttributeValue(null,
													"LATEST_ANDROID_VER"));
								} else {
									// login rejected: stop reading
									return item;
								}

							} else if ("SUPPORT"
									.equals(parser.getName())) {
								item.setSubjectText(parser.nextText());
							} else if ("AGREEITEM".equals(parser.getName())) {
								agreeTag = true;
							} else if (agreeTag && "ITEM".equals(parser.getName())) {
								int enabled = parseIntOrZeroOnError(parser
										.getAttributeValue(null, "ENABLE"));
								String type = parser.nextText();

								if (attachments != null) {
									attachments
											.add(new MessageItem.Attachment(
													type, enabled));
								}
							} else if ("MENU".equals(parser.getName())) {
								item.setPage(parseIntOrDefault(parser
										.getAttributeValue(null, "WEBDISK"), 1));
								item.setScale(parseIntOrDefault(parser
										.getAttributeValue(null, "POSTIT"), 1));
							} else if ("PRIVILEDGE".equals(parser.getName())) {
								item.setFileName(parser.getAttributeValue(null,
										"ROOMCREATE"));
								item.setAvatarUrl(parser.getAttributeValue(null,
										"ROOMINVITE"));
								item.setSender(parser.getAttributeValue(null,
										"ROOMOUT"));
							}

							break;
						// Same fall-through as the string overload: USER's end tag ends the loop,
						// while other end tags continue.
						case XmlPullParser.END_TAG:
							if ("AGREEITEM".equals(parser.getName())) {
								agreeTag = false;
								break;
							} else if (!"USER".equals(parser.getName())) {
								continue;
							}

						case XmlPullParser.END_DOCUMENT:
							end = true;
							break;
						}
					} catch (XmlPullParserException e) {
						end = true;
					} catch (IOException e) {
						end = true;
					}
				}
			} catch (XmlPullParserException e) {
				// parser setup failed: nothing parsed
			} catch (IOException e) {
				// file could not be opened: nothing parsed
			} finally {
				// close can throw IOException, which leaves this method despite the catches above.
				if (reader != null)
					reader.close();
			}

			return item;
		}
	}

}
