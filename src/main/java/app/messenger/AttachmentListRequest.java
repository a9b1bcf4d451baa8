/*
 * Builds a POST to the cloud server's XML endpoint whose body lists file keys, then parses the XML
 * reply into an ItemList of ContactRecord entries. A caller first builds the body with
 * buildAttachmentListXml, which embeds the stored session token, and passes it to the constructor.
 * Volley then calls getBody, parseNetworkResponse and deliverResponse with the parsed list. The
 * host is read from CloudDiskPrefs when the request is constructed, so a later domain change does
 * not affect a request already built.
 */
package app.messenger;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieve an attachment list from the cloud server.
 */
public class AttachmentListRequest extends Request<ItemList> {

    /**
     * Raw XML body; when null or empty, getBody falls back to Volley's default body.
     */
    private String requestBody;
    private Response.Listener<ItemList> listener;

    public AttachmentListRequest(Context context, String requestBody, Response.Listener<ItemList> listener,
                                 Response.ErrorListener errorListener) {
        // Method 1 is Volley's POST.
        super(1, String.format(Locale.ENGLISH, "https://%s/cgi-bin/cloudXml.cgi", CloudDiskPrefs.getInstance
                (context).getDomain()), errorListener);
        this.requestBody = requestBody;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(ItemList response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws com.android.volley.AuthFailureError {
        // The string is encoded with the platform default charset.
        return TextUtils.isEmpty(requestBody) ? super.getBody() : requestBody.getBytes();
    }

    @Override
    protected Response<ItemList> parseNetworkResponse(NetworkResponse response) {
        String parsed;

        try {
            // Decodes with the charset named in the response's Content-Type header, or Volley's
            // default when the header names none.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.v("AttachmentListRequest", "response: " + parsed);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }

        ItemList entries = new ItemList();
        StringReader reader = null;

        try {
            reader = new StringReader(parsed);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            // Holds the FILE element being filled and is null outside one, so NAME or LINK
            // elements met outside a FILE are skipped.
            ContactRecord entry = null;
            boolean shouldExit = false;

            while (!shouldExit) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("FILE")) {
                            entry = new ContactRecord();
                            // A cloud file rides in ContactRecord: KEY as its email, PATH as its phone, LINK as its address.
                            entry.setEmail(parser.getAttributeValue(null, "KEY"));
                            entry.setPhone(parser.getAttributeValue(null, "PATH"));

                            // Long.parseLong throws for a missing SIZE attribute (null) or for
                            // text that is not an integer, such as 12.5, which is why any
                            // exception is swallowed.
                            long timestamp = 0;

                            try {
                                timestamp = Long.parseLong(parser.getAttributeValue(null, "SIZE"));
                            } catch (Exception e) {
                                // ignored, default timestamp is 0
                            }

                            entry.setTimestamp(timestamp);
                        } else if (parser.getName().equals("NAME")) {
                            if (entry != null) {
                                // nextText reads the element's text and moves to its end tag, so
                                // that end tag never reaches the END_TAG case below.
                                entry.setName(parser.nextText());
                            }
                        } else if (parser.getName().equals("LINK")) {
                            if (entry != null) {
                                entry.setAddress(parser.nextText());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("FILE")) {
                            // Each FILE becomes one entry at its end tag, in document order; a
                            // FILE with no NAME or LINK child is still added, with those fields
                            // unset.
                            entries.add(entry);
                            entry = null;
                        }
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        // No break follows, but this is the last case, so control leaves the
                        // switch anyway.
                        shouldExit = true;
                }
            }
        } catch (XmlPullParserException e) {
            // parsing stops here, the entries read so far are still delivered
        } catch (IOException e) {
            // parsing stops here, the entries read so far are still delivered
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Success is reported even after a parse failure, possibly with an empty list.
        return Response.success(entries, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Build attachment list XML.
     * XML format is as follows:
     * <XML><LINK SESSION="{session id}" MODE="ATTACH"><FILE KEY="{key}"></FILE>
     * <FILE KEY="{key}"></FILE>
     * </LINK ></XML>
     */

    public static String buildAttachmentListXml(Context context, List<? extends BaseText> baseTexts) {
        // For keys a and b the list becomes <FILE KEY="a"></FILE> and <FILE KEY="b"></FILE>, each
        // followed by a newline; an empty list yields a LINK with no FILE children.
        StringBuilder fileList = new StringBuilder();
        for (BaseText baseText : baseTexts) {
            fileList.append(String.format("<FILE KEY=\"%s\"></FILE>", baseText.key));
            fileList.append("\n");
        }

        // MODE is fixed to ATTACH, and SESSION takes the stored token, which is read on each call.
        String requestBody = String.format("<XML><LINK SESSION=\"%s\" MODE=\"%s\">%s</LINK ></XML>",
                CloudDiskPrefs.getInstance(context).getToken(), "ATTACH", fileList);

        // the request body holds the session id, so only the file list is logged
        Log.v("AttachmentListRequest", fileList.toString());
        return requestBody;
    }
}
