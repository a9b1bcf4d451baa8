/*
 * Treats the request's response body as XML and extracts a thumbnail from it. parseResponse reads
 * the first THUMBNAIL element and, if its KEY attribute is non-empty, decodes the element's Base64
 * text into bytes. It returns null when no such element exists, the KEY is empty or missing, or
 * parsing fails.
 */
package app.messenger;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.widget.ImageView;

import com.garteno.lib.httpclient.toolbox.postimageloader.PostImageRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThumbnailRequest extends PostImageRequest {
    public ThumbnailRequest(String file_path, String login_id, String upload_dir,
                            Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(file_path, login_id, upload_dir, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    @Override
    protected byte[] parseResponse(NetworkResponse response) {
        byte[] thumbdata = null;

        StringReader inStream = null;

        try {


            // new String(byte[]) uses the platform default charset, not a charset from the
            // response headers.
            inStream = new StringReader(new String(response.data));

            XmlPullParser ripser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag name, including any
            // prefix, so the match below is against the literal text THUMBNAIL.
            ripser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            ripser.setInput(inStream);
            boolean eof = false;
            while (!eof) {
                int type = ripser.next();
                // Other event types such as text and end tags are skipped. The loop ends at the
                // first THUMBNAIL start tag or at the end of the document.
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String arg = ripser.getName();
                        if (("THUMBNAIL").equals(arg)) {
                            String th_name = ripser.getAttributeValue(null, "KEY");
                            if (!TextUtils.isEmpty(th_name)) {
                                // nextText reads the element's text and moves to its end tag. A
                                // malformed Base64 string makes decode throw
                                // IllegalArgumentException, which is not caught here and leaves
                                // this method.
                                String thumb_base64 = ripser.nextText();
                                thumbdata = Base64.decode(thumb_base64,
                                        Base64.DEFAULT);
                            }
                            // only the first THUMBNAIL element is read
                            eof = true;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        eof = true;
                        break;
                }

            }
        } catch (XmlPullParserException e) {
            // A parse or read error leaves thumbdata null, because it is assigned only just before
            // the loop exits.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    // Any error from closing the reader is ignored.
                    inStream.close();
                }
            } catch (Exception e) {

            }
        }

        return thumbdata;
    }
}
