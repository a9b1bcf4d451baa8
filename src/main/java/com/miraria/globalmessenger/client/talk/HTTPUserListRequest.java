/*
 * Fetches the organisation user list with a Volley POST, parses the XML reply and writes it into
 * local storage, then hands a small result to the listener. The constructor fixes the URL from the
 * session's last domain and sets the retry policy. getHeaders sends the active account's keys and
 * the stored list time. parseNetworkResponse, which Volley runs on a worker thread, calls fromXML
 * and rewrites groups and contacts only when the reply's create time differs from the stored one.
 * It then bulk-updates nicknames and photo times and saves the new create time, and
 * deliverResponse passes the result on.
 */
package com.miraria.globalmessenger.client.talk;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.gson.JsonSyntaxException;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.client.talk.HTTPUserListResponse.NickNameModel;
import com.miraria.globalmessenger.client.talk.HTTPUserListResponse.PhotoModel;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import app.messenger.AccountStore;
import com.android.volley.toolbox.HttpHeaderParser;
import app.messenger.ContactProviderHelper;
import app.messenger.GroupChecker;
import app.messenger.JsonError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import app.messenger.RetryPolicy;
import app.messenger.StringListParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HTTPUserListRequest extends Request<HTTPUserListResult> {

	private static final String TAG = "HTTPUserListRequest";
	/**
	 * Receives the parsed result in deliverResponse; failures go to the error listener handed to
	 * the superclass.
	 */
	private final Response.Listener<HTTPUserListResult> listener;
	public final static String API_ID = "HTTPUSERLIST";

	/**
	 * Used long after construction for headers, session values, the content resolver and contact
	 * storage, so it must stay valid while the request is queued.
	 */
	private Context context;
	
	public HTTPUserListRequest(Context mContext,
			Response.Listener<HTTPUserListResult> pListener,
			Response.ErrorListener pErrorListener) {
		// 1 = POST
		super(1, buildURL(mContext), pErrorListener);
		context = mContext;
		this.listener = pListener;
		// 60 s initial timeout and one retry; Volley grows the timeout by timeout × multiplier, so
		// with 1.0 the retry waits 120 s.
		com.android.volley.DefaultRetryPolicy retryPolicy = new com.android.volley.DefaultRetryPolicy(60 * 1000, 1, 1.0f);
		this.setRetryPolicy(retryPolicy);

	}

	private static String buildURL(Context mContext) {
		String mUrl = String.format(Locale.ENGLISH, "%s%s/winapp/hcsong/messenger_org.php",
                "https://",
				SessionUtil.getLastDomain(mContext));
		Logger2.debug(TAG, mUrl);
		return mUrl;
	}

	@Override
	public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
		Account activeAccount = AccountStore.getActiveAccount(context);
		// With no active account no custom headers are sent and the superclass headers are
		// returned instead.
		if (activeAccount != null) {
			// every header is sent with both an underscore and a dash variant
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("MIRARIA_SORT", "JOBTITLE");
			headers.put("MIRARIA-SORT", "JOBTITLE");
			headers.put("MIRARIA_USERKEY", activeAccount.getUserKey());
			headers.put("MIRARIA-USERKEY", activeAccount.getUserKey());
			// getNewAuthKey is called separately for each of the two auth headers.
			headers.put("MIRARIA_AUTHKEY", SessionUtil.getNewAuthKey(context));
			headers.put("MIRARIA-AUTHKEY", SessionUtil.getNewAuthKey(context));

			// Sends the create time saved at the end of the last successful parseNetworkResponse,
			// the same value later compared with the reply's CREATEDTIME.
			headers.put("MIRARIA_USERLISTTIME",
					SessionUtil.getCurrentHttpUserListLastUpdate(context) + "");
			headers.put("MIRARIA-USERLISTTIME",
					SessionUtil.getCurrentHttpUserListLastUpdate(context) + "");
			Logger2.debug(TAG, headers.keySet().toString());
			return headers;
		}
		return super.getHeaders();
	}

	/**
	 * Walks the XML once and collects users, groups, nicknames and photos. Parse or IO errors
	 * yield null. The lists are only attached when
	 * USERLIST closes, so on truncated input they stay null.
	 */
	private HTTPUserListResponse fromXML(String xmlString) {
		HTTPUserListResponse authenticateResponse = new HTTPUserListResponse();
		Vector<RosterUser> listContact = new Vector<RosterUser>();
		Vector<KeywordGroup> listGroup = new Vector<KeywordGroup>();
		Vector<NickNameModel> listNickName = new Vector<NickNameModel>();
		Vector<PhotoModel> listPhoto = new Vector<PhotoModel>();
		// Attributes are looked up with no namespace, matching namespace processing switched off
		// below.
		final String NS = null;

		StringReader stringReader = null;
		try {
			stringReader = new StringReader(xmlString);
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(stringReader);
				// The loop ends on END_DOCUMENT or on the USERLIST end tag, whichever comes first.
				boolean flag = false;
				// MYDEPT, MANAGEDEPT and BRANCHDEPT only count between a DEPT start and end tag.
				boolean isDept = false;
				// These values are copied into the response only when DEPT closes; without a DEPT
				// section the response's department fields stay null.
				String managerDept = "";
				String branchDept = "";
				Vector<String> myDeptList = new Vector<String>();
				while (!flag) {
					int eventType = parser.next();
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						flag = true;
						break;
					case XmlPullParser.START_TAG:
						if ("USERLIST".equals(parser.getName())) {
							// A missing CREATEDTIME becomes 0.
							authenticateResponse.setCreateTime(longFromString(parser
									.getAttributeValue(NS, "CREATEDTIME")));

						} else if ("FAV".equals(parser.getName())) {
							KeywordGroup keywordGroup = new KeywordGroup();
							keywordGroup.setLanguage(stringFromString(parser
									.getAttributeValue(NS, "COUNTRY")));
							keywordGroup.setKey(parser.getAttributeValue(NS,
									"KEY"));
							keywordGroup.setAlias(parser.getAttributeValue(NS,
									"NAME"));
							keywordGroup.setShortName(parser.getAttributeValue(
									NS, "SHORTNAME"));
							keywordGroup.setFullName(stringFromString(parser
									.getAttributeValue(NS, "LONGNAME")));
							keywordGroup.setPrimaryKey(stringFromString(parser
									.getAttributeValue(NS, "PKEY")));
							// Only FAV groups get level 1; DIR and DIRFAV groups keep the default
							// level of KeywordGroup.
							keywordGroup.setLevel(1);
							keywordGroup.setFavourite(true);
							listGroup.add(keywordGroup);

						} else if ("DIR".equals(parser.getName())
								|| "DIRFAV".equals(parser.getName())) {
							KeywordGroup keywordGroup = new KeywordGroup();
							keywordGroup.setLanguage(stringFromString(parser
									.getAttributeValue(NS, "COUNTRY")));
							keywordGroup.setHeader(stringFromString(parser
									.getAttributeValue(NS, "HEADER")));
							keywordGroup.setKey(parser.getAttributeValue(NS,
									"KEY"));
							keywordGroup.setAlias(parser.getAttributeValue(NS,
									"NAME"));
							keywordGroup.setShortName(parser.getAttributeValue(
									NS, "SHORTNAME"));
							keywordGroup.setFullName(stringFromString(parser
									.getAttributeValue(NS, "LONGNAME")));
							keywordGroup.setPrimaryKey(stringFromString(parser
									.getAttributeValue(NS, "PKEY")));
							// The tag name alone decides the favourite flag: DIRFAV true, DIR
							// false.
							keywordGroup.setFavourite("DIRFAV".equals(parser
									.getName()));
							listGroup.add(keywordGroup);

						} else if ("ITEM".equals(parser.getName())
								|| "ITEMFAV".equals(parser.getName())) {
							RosterUser contact = new RosterUser();
							contact.setLanguage(stringFromString(parser
									.getAttributeValue(NS, "COUNTRY")));
							contact.setEmail(stringFromString(parser
									.getAttributeValue(NS, "EMAIL")));
							contact.setUserKey(parser.getAttributeValue(NS,
									"KEY"));
							contact.setLocalPhone(stringFromString(parser
									.getAttributeValue(NS, "PHONE")));
							contact.setLoginType(StringListParser.parseSpan(parser
									.getAttributeValue(NS, "LOGINTYPE")));
							contact.setMobilePhone(stringFromString(parser
									.getAttributeValue(NS, "MOBILEPHONE")));
							contact.setName(stringFromString(parser
									.getAttributeValue(NS, "NAME")));
							contact.setNickName(stringFromString(parser
									.getAttributeValue(NS, "NICKNAME")));
							contact.setShortName(stringFromString(parser
									.getAttributeValue(NS, "SHORTNAME")));
							contact.setFullName(stringFromString(parser
									.getAttributeValue(NS, "LONGNAME")));
							// Missing or non-numeric ORDER, SEX and STATUS values become 0 through
							// intFromString.
							contact.setUserOrder(intFromString(parser
									.getAttributeValue(NS, "ORDER")));
							contact.setPhotoTime(longFromString(parser
									.getAttributeValue(NS, "PHOTOTIME")));
							// The note takes the PKEY attribute.
							contact.setNote(stringFromString(parser
									.getAttributeValue(NS, "PKEY")));
							contact.setPosition(stringFromString(parser
									.getAttributeValue(NS, "POSITION")));
							contact.setShortPosition(stringFromString(parser
									.getAttributeValue(NS, "SHORTPOSITION")));
							contact.setSex(intFromString(parser
									.getAttributeValue(NS, "SEX")));
							contact.setStatus(intFromString(parser
									.getAttributeValue(NS, "STATUS")));
							contact.setSipPhone(stringFromString(parser
									.getAttributeValue(NS, "SIP")));
							// Built from getAlias, getShortName and getFullName, so it reads the
							// values set above and must stay after those setters.
							contact.setSearchIndex(HangulViewUtils
									.toInitialJamos(contact.getAlias())
									+ HangulViewUtils.toInitialJamos(contact
											.getShortName())
									+ HangulViewUtils.toInitialJamos(contact
											.getFullName()));
							// ITEMFAV marks a favourite contact, ITEM a plain one.
							contact.setFavorite("ITEMFAV".equals(parser
									.getName()));
							listContact.add(contact);

						} else if ("NICKNAME".equals(parser.getName())) {
							NickNameModel nick = new NickNameModel();
							nick.setUserKey(stringFromString(parser
									.getAttributeValue(NS, "USERKEY")));
							nick.setNickName(stringFromString(parser
									.getAttributeValue(NS, "NICKNAME")));
							listNickName.add(nick);

						} else if ("PHOTO".equals(parser.getName())) {
							PhotoModel nick = new PhotoModel();
							nick.setUserKey(stringFromString(parser
									.getAttributeValue(NS, "USERKEY")));
							nick.setTimeStamp(longFromString(parser
									.getAttributeValue(NS, "TIMESTAMP")));
							listPhoto.add(nick);

						} else if ("DEPT".equals(parser.getName())) {
							isDept = true;

						} else if ("MYDEPT".equals(parser.getName()) && isDept) {
							// Every MYDEPT adds a key, in document order; a later MANAGEDEPT or
							// BRANCHDEPT overwrites an earlier one.
							myDeptList.add(parser.getAttributeValue(NS, "KEY"));

						} else if ("MANAGEDEPT".equals(parser.getName())
								&& isDept) {
							// Null when the tag has no KEY attribute.
							managerDept = parser.getAttributeValue(NS, "KEY");
						} else if ("BRANCHDEPT".equals(parser.getName())
								&& isDept) {
							branchDept = parser.getAttributeValue(NS, "KEY");
						}

						break;
					case XmlPullParser.END_TAG:
						if ("DEPT".equals(parser.getName())) {
							isDept = false;
							authenticateResponse.setBranchDept(branchDept);
							// The list object itself is attached, so it is the same instance
							// filled during parsing.
							authenticateResponse.setMyDeptList(myDeptList);
							authenticateResponse.setManagerDept(managerDept);
						} else if ("USERLIST".equals(parser.getName())) {
							// Contacts, groups, nicknames and photos are attached only here, which
							// is how a caller can tell whether USERLIST closed.
							authenticateResponse.setListContact(listContact);
							authenticateResponse.setListGroup(listGroup);
							authenticateResponse.setListNickName(listNickName);
							authenticateResponse.setListPhoto(listPhoto);
							// Stopping here leaves anything after the USERLIST end tag unread.
							flag = true;
						}
						break;
					case XmlPullParser.TEXT:
						break;
					}
				}
			} finally {
				if (stringReader != null) {
					stringReader.close();
				}
			}
		} catch (XmlPullParserException e) {
			if (stringReader != null) {
				stringReader.close();
			}
			return null;

		} catch (IOException e) {
			if (stringReader != null) {
				stringReader.close();
			}
			return null;
		}
		return authenticateResponse;
	}

	/**
	 * Maps null to "" so missing attributes are stored as empty text.
	 */
	private String stringFromString(String in) {
		if (in == null) {
			return "";
		} else {
			return in;
		}
	}

	/**
	 * Empty, null or unparsable input yields 0, for example "12a" gives 0 and "7" gives 7.
	 */
	private int intFromString(String in) {
		if (TextUtils.isEmpty(in)) {
			return 0;
		} else {
			try {
				return Integer.parseInt(in);
			} catch (Exception e) {
			}
			return 0;
		}
	}

	/**
	 * Empty or null gives 0, otherwise Long.parseLong, for example "42" gives 42L.
	 */
	private long longFromString(String in) {
		if (TextUtils.isEmpty(in)) {
			return 0;
		} else {
			return Long.parseLong(in);
		}
	}

	@Override
	protected Response<HTTPUserListResult> parseNetworkResponse(
			NetworkResponse response) {
		// Holds the decoded XML body; initialised to "" so JsonError always receives a string.
		String jsonString = "";
		try {
			// The body is decoded as UTF-8 whatever charset the response headers declare.
			jsonString = new String(response.data, "utf-8");
			Log.v(TAG, getUrl() + " :" + jsonString);
			HTTPUserListResult result = new HTTPUserListResult();
			HTTPUserListResponse userListResponse = fromXML(jsonString);
			// A null nickname or photo list means the USERLIST end tag was never reached.
			if (userListResponse == null
					|| userListResponse.getListNickName() == null
					|| userListResponse.getListPhoto() == null) {
				return Response.error(new ParseError());
			}
			// Groups and contacts are rewritten only when the server's create time differs from
			// the stored one. A failed or incomplete parse is reported as an error before this
			// point.
			if (SessionUtil.getCurrentHttpUserListLastUpdate(context) != userListResponse
					.getCreateTime()) {
				GroupChecker checker = new GroupChecker();
				BranchDeptConfig newDeptConfigData = new BranchDeptConfig(
						userListResponse.getBranchDept(),
						userListResponse.getManagerDept(),
						userListResponse.getMyDeptList());
				// The department config is saved before the contacts are stored.
				checker.setBranchDeptConfig(context, newDeptConfigData);
				// When storeBranchContacts returns false, every parsed group and contact is
				// written through insertGroupsAndContacts instead.
				if (checker.storeBranchContacts(context,
						userListResponse.getManagerDept(),
						userListResponse.getBranchDept(),
						userListResponse.getMyDeptList(),
						userListResponse.getListContact(),
						userListResponse.getListGroup())) {
					Logger2.debug(TAG, "Store branch contact success");
				} else {
					ContactProviderHelper.getInstance().insertGroupsAndContacts(context, userListResponse.getListGroup(), userListResponse.getListContact());
				}
			}
			// One row per nickname and per photo: with 3 nicknames and 2 photos the array has 5
			// slots, indices 0 to 2 for nicknames and 3 to 4 for photos.
			ContentValues[] cvs = new ContentValues[userListResponse
					.getListNickName().size()
					+ userListResponse.getListPhoto().size()];
			// With no nicknames and no photos bulkInsert is skipped.
			if (cvs.length > 0) {
				int index = 0;
				for (; index < userListResponse.getListNickName().size(); index++) {
					NickNameModel model = userListResponse.getListNickName()
							.get(index);
					ContentValues values = new ContentValues();
					values.put("uUserKey", model.getUserKey());
					values.put("uNickName", model.getNickName());
					cvs[index] = values;
				}
				// index carries on from the first loop, so the photo entry is read at index minus
				// the nickname count, for example index 3 reads photo 0.
				for (; index < userListResponse.getListNickName().size()
						+ userListResponse.getListPhoto().size(); index++) {
					PhotoModel model = userListResponse.getListPhoto().get(
							index - userListResponse.getListNickName().size());
					ContentValues values = new ContentValues();
					values.put("uUserKey", model.getUserKey());
					values.put("uPhotoTime",
							model.getTimeStamp());
					cvs[index] = values;
				}
				// Each row carries only uUserKey plus one changed column, sent to rosterUri with
				// update_contact_with_user_key=true.
				Uri uri = RosterUser.rosterUri
						.buildUpon()
						.appendQueryParameter(
								"update_contact_with_user_key",
								"true").build();
				context.getContentResolver().bulkInsert(uri, cvs);
			}

			// The current device language is stored on every successful parse, whether or not
			// contacts were rewritten.
			SessionUtil.setLastLang(context, Locale.getDefault().getLanguage());

			// Saved after storage, so the next request's USERLISTTIME header carries it and an
			// unchanged time skips the rewrite.
			SessionUtil.setCurrentHttpUserListLastUpdate(context,
					userListResponse.getCreateTime());

			result.setCreateTime(userListResponse.getCreateTime());
			result.setSuccess(true);
			return Response.success(result,
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new JsonError(e, jsonString));
		}
	}

	@Override
	protected void deliverResponse(HTTPUserListResult response) {
		listener.onResponse(response);

	}

}
