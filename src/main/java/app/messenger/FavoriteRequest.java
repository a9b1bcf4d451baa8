/*
 * Builds the XML that adds or removes a favourite user or group, and parses the server's reply
 * into a FavoriteResponse. toXmlBody encodes the three constructor values as attributes of one
 * FAVORITE element inside ALARM. FavoriteResponseParser reads those attributes, plus a RESULT
 * status, back from a reply given as a string or a file. Both parse methods share the same loop
 * and close the reader on every exit path.
 */
package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FavoriteRequest extends XmlMessage {
    /**
     * true is sent as MODE="ADD" and false as MODE="DEL".
     */
    boolean add;
    private String key;
    /**
     * true is sent as TARGET="G" and false as TARGET="U".
     */
    boolean group;

    public static class FavoriteResponseParser implements ResponseParser<FavoriteResponse> {
        @Override
        public FavoriteResponse parse(String body) {
            // A reply without a FAVORITE element leaves every field at FavoriteResponse's
            // defaults.
            FavoriteResponse result = new FavoriteResponse();
            StringReader stringReader = null;
            try {
                stringReader = new StringReader(body);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(stringReader);
                boolean done = false;
                while (!done) {
                    int next = parser.next();
                    if (next == 2) {
                        if ("FAVORITE".equals(parser.getName())) {
                            String resultCode = parser.getAttributeValue(null, "RESULT");
                            // An empty or missing RESULT becomes 0. A non-numeric one throws
                            // NumberFormatException, which the Throwable branch rethrows after
                            // closing the reader.
                            if (TextUtils.isEmpty(resultCode)) {
                                result.setStatusCode(0);
                            } else {
                                result.setStatusCode(Integer.parseInt(resultCode));
                            }
                            result.setKey(parser.getAttributeValue(null, "KEY"));
                            result.setTarget(parser.getAttributeValue(null, "TARGET"));
                            result.setMode(parser.getAttributeValue(null, "MODE"));
                        }
                    } else if (next == 1) {
                        done = true;
                    }
                }
                if (stringReader != null) {
                    stringReader.close();
                }
            } catch (XmlPullParserException e) {
                if (stringReader != null) {
                    stringReader.close();
                }
            } catch (IOException e2) {
                if (stringReader != null) {
                    stringReader.close();
                }
            } catch (Throwable t) {
                if (stringReader != null) {
                    stringReader.close();
                }
                // Only unchecked throwables can reach this branch, so rethrowing needs no throws
                // clause on parse(String).
                throw t;
            }
            return result;
        }

        @Override
        public FavoriteResponse parse(File file) throws IOException {
            FavoriteResponse result = new FavoriteResponse();
            FileReader inputStream = null;
            try {
                // A missing file throws FileNotFoundException here, and the IOException branch
                // catches it, so the caller gets an empty response. A close in the catch branches
                // can itself throw, which the throws clause lets escape.
                inputStream = new FileReader(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(inputStream);
                boolean done = false;
                while (!done) {
                    int next = parser.next();
                    if (next == 2) {
                        if ("FAVORITE".equals(parser.getName())) {
                            String resultCode = parser.getAttributeValue(null, "RESULT");
                            if (TextUtils.isEmpty(resultCode)) {
                                result.setStatusCode(0);
                            } else {
                                result.setStatusCode(Integer.parseInt(resultCode));
                            }
                            result.setKey(parser.getAttributeValue(null, "KEY"));
                            result.setTarget(parser.getAttributeValue(null, "TARGET"));
                            result.setMode(parser.getAttributeValue(null, "MODE"));
                        }
                    } else if (next == 1) {
                        done = true;
                    }
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (XmlPullParserException e) {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable t) {
                if (inputStream != null) {
                    inputStream.close();
                }
                throw t;
            }
            return result;
        }
    }

    public FavoriteRequest(String key, boolean group, boolean add) {
        this.key = key;
        this.group = group;
        this.add = add;
    }

    @Override
    public String toXmlBody() {
        StringBuilder sb = new StringBuilder();
        sb.append("<ALARM>");
        // For key "k1", group true and add false, the body is <ALARM><FAVORITE TARGET="G" KEY="k1"
        // MODE="DEL"></FAVORITE></ALARM>.
        sb.append("<FAVORITE TARGET=\"").append(this.group ? "G" : "U").append("\" ");
        sb.append("KEY=\"").append(this.key).append("\" ");
        sb.append("MODE=\"").append(this.add ? "ADD" : "DEL").append("\">");
        sb.append("</FAVORITE>");
        sb.append("</ALARM>");
        return sb.toString();
    }
}
