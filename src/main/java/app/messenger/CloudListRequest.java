/*
 * Volley POST request that sends a caller-built XML body to the cloud listing endpoint and turns
 * the reply into a ListResponse. parseNetworkResponse first tries to read the reply as a bare
 * integer count. Otherwise it pull-parses LIST, DIR and FILE elements into the response, stopping
 * at the closing LIST or at the end of the document, and keeps partial results on parse errors.
 * buildListXml produces the matching request body from the stored session token, a directory key,
 * paging values and at most one sort option.
 */
package app.messenger;

import com.android.volley.Request;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.Response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CloudListRequest extends Request<ListResponse> {
	private String body;
	private Response.Listener<ListResponse> listener;
	

	public CloudListRequest(Context context, String body, Response.Listener<ListResponse> listener, Response.ErrorListener errorListener) {
		// Method 1 is Volley's POST. The host is read from the stored domain each time a request
		// is built.
		super(1, String.format(Locale.ENGLISH, "https://%s/cgi-bin/cloudXml.cgi", CloudDiskPrefs.getInstance(context).getDomain()), errorListener);
		this.body = body;
		this.listener = listener;
	}

	@Override
	protected void deliverResponse(ListResponse response) {
		listener.onResponse(response);
	}


	@Override
	public byte[] getBody() throws com.android.volley.AuthFailureError {
		// An empty or null body falls back to Volley's default body handling instead of sending
		// zero bytes.
		if(TextUtils.isEmpty(body)){
			return super.getBody();
		}
		// Converted with the platform default charset.
		return body.getBytes();
	}
	
	@Override
	protected Response<ListResponse> parseNetworkResponse(NetworkResponse response) {
		ListResponse parsed;
		try {
			parsed = new ListResponse();
			// The charset comes from the Content-Type header. An unknown charset ends in a
			// ParseError.
			String parsedXmlString = new String(response.data,	HttpHeaderParser.parseCharset(response.headers));
			try {
				// A reply such as "42" gives a response with total 42 and no entries. Any
				// non-numeric reply throws and drops into the XML path.
				parsed.setTotal(Integer.parseInt(parsedXmlString));
				return Response.success(parsed,HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
					// the body is not a plain number, so read it as a listing
					StringReader reader = null;
					try {
						reader = new StringReader(parsedXmlString);
						XmlPullParser parser = Xml.newPullParser();
						parser.setFeature(
								XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
						parser.setInput(reader);
						boolean done = false;
						while (!done) {
							int eventType = parser.next();
							if (eventType == XmlPullParser.START_TAG) {
								// The LIST element carries the privilege for the whole listing.
								if (parser.getName().equals("LIST")) {
										parsed.setPrivilege(parser.getAttributeValue(null, "PRIV"));
								}else if (parser.getName().equals("DIR")) {
									CloudDir dirInfo = new CloudDir();
									dirInfo.name = parser.getAttributeValue(null, "NAME");
									dirInfo.time = parser.getAttributeValue(null, "TIME");
									dirInfo.size = parser.getAttributeValue(null, "SIZE");
									dirInfo.key = parser.getAttributeValue(null, "KEY");
									parser.getAttributeValue(null, "PKEY");
									dirInfo.kind = parser.getAttributeValue(null, "KIND");

									String sync = parser.getAttributeValue(null, "SYNC");
									if (sync != null && !sync.equals("")) {
										// A missing or empty SYNC attribute yields 0.
										dirInfo.sync = Integer.parseInt(sync);
									} else {
										dirInfo.sync = 0;
									}
									parser.getAttributeValue(null, "MEMO");
									dirInfo.privilege = parser.getAttributeValue(null, "PRIV");
									parser.getAttributeValue(null, "NOTIFICATION");
									String share = parser.getAttributeValue(null, "SHARE");
									if (share != null && !share.equals("")) {
										Integer.parseInt(share);
									}
									parser.getAttributeValue(null, "INTRASH");
									parser.getAttributeValue(null,"STAR");

									// Directories of kind TRASH are read but never added. The
									// continue moves on to the next parser event.
									if ("TRASH".equals(dirInfo.kind)) {
										continue;
									}

									parsed.addDir(dirInfo);

								} else if (parser.getName().equals("FILE")) {

									CloudFile fileInfo = new CloudFile();
									fileInfo.name = parser.getAttributeValue(null, "NAME");
									fileInfo.time = parser.getAttributeValue(null, "TIME");
									fileInfo.size = parser.getAttributeValue(null, "SIZE");
									parser.getAttributeValue(null, "MD5");
									fileInfo.key = parser.getAttributeValue(null, "KEY");
									parser.getAttributeValue(null, "PKEY");
									parser.getAttributeValue(null, "MEMO");
									fileInfo.privilege = parser.getAttributeValue(null, "PRIV");
									parser.getAttributeValue(null, "NOTIFICATION");
									parser.getAttributeValue(null, "INTRASH");
									parser.getAttributeValue(null, "STAR");

									// Files are added only when isTextEmpty reports false.
									// Directories have no such check.
									if (!fileInfo.isTextEmpty()) {
										parsed.addFile(fileInfo);
									}
								}
							} else if (eventType == XmlPullParser.END_TAG) {
								// Parsing stops at the closing LIST, so anything after it is
								// ignored. END_DOCUMENT covers replies that lack that tag.
								if (parser.getName().equals("LIST")) {
									done = true;
								}
							} else if (eventType == XmlPullParser.END_DOCUMENT) {
								done = true;
							}
						} // end while
					} catch (XmlPullParserException e1) {
						// keep whatever was parsed so far
					} catch (IOException e1) {
						// keep whatever was parsed so far
					} finally {
						// Any directories and files collected before an XML or IO error stay in
						// the response.
						if (reader != null) {
							reader.close();
						}
					}
				
			}
			
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		}
		// Reached after XML parsing, even a partial one, so a malformed listing still reports
		// success.
		return Response.success(parsed,HttpHeaderParser.parseCacheHeaders(response));
	}

	/**
	 * Builds the LIST request body. Sort options are checked in the order size, name, time, and
	 * only the first non-empty one is used. For example, a name order of "ASC" with empty size
	 * gives SORT ORDER="ASC" with the text name.
	 */
	public static String buildListXml(Context context, String language, String szDirKey, int offset, int limit, SortOptions sortOptions) {
		String format = String.format(Locale.ENGLISH, "<XML>" + "<LIST SESSION =\"%s\" LANGUAGE=\"%s\">" + "<DIRKEY OFFSET=\"%d\" LIMIT=\"%d\">%s</DIRKEY>" + "#SORTTYPE#</LIST>"
				+ "</XML>", CloudDiskPrefs.getInstance(context).getToken(), language, offset, limit, szDirKey);
		String sortOrder = "";
		if (!sortOptions.getSortSize().equals("")) {
			sortOrder = "<SORT ORDER=\""
					+ sortOptions.getSortSize() + "\">size</SORT>";
		} else if (!sortOptions.getSortName().equals("")) {
			sortOrder = "<SORT ORDER=\""
					+ sortOptions.getSortName() + "\">name</SORT>";
		} else if (!sortOptions.getSortTime().equals("")) {
			sortOrder = "<SORT ORDER=\""
					+ sortOptions.getSortTime() + "\">time</SORT>";
		}
		// With all three sort values empty, the placeholder is replaced by nothing and no SORT
		// element is sent.
		return format.replace("#SORTTYPE#", sortOrder);
	}



}
