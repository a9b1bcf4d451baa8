/*
 * Builds a fixed ALARM/LIVE XML request and reads its reply, from a string or from a file, into an
 * ItemListPacket. Both parse methods walk the reply with a pull parser and stop at the first LIVE
 * start tag. That tag's RESULT attribute becomes the status code, and when the code is zero or
 * more its STATUS attribute becomes the item list. XML and I/O errors give back whatever was
 * filled in so far; any other throwable closes the reader and is rethrown.
 */
package app.messenger;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import com.miraria.globalmessenger.client.packetver2.ItemListPacket;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlarmStatusRequest extends XmlMessage {

    /**
     * Both methods hold the same loop and differ only in the reader they open.
     */
    public static class StatusParser implements XmlParser<ItemListPacket> {
        @Override
        public ItemListPacket parse(String body) {
            ItemListPacket result = new ItemListPacket();
            StringReader reader = null;
            try {
                reader = new StringReader(body);
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns the tag as written and attributes
                // are looked up with a null namespace.
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(reader);
                boolean exit = false;
                while (!exit) {
                    switch (parser.next()) {
                        case 1: // end of document
                            exit = true;
                            break;
                        case 2: // start tag; parsing stops after the LIVE element
                            if ("LIVE".equals(parser.getName())) {
                                // A missing or non-numeric RESULT makes parseInt throw
                                // NumberFormatException, which reaches the Throwable branch and is
                                // rethrown after the reader is closed.
                                result.setStatusCode(Integer.parseInt(parser.getAttributeValue(null, "RESULT")));
                                // A negative status code leaves the items unset, so only the code
                                // is reported.
                                if (result.getStatusCode() >= 0) {
                                    result.setItems(StringListParser.parseRules(parser.getAttributeValue(null, "STATUS")));
                                }
                                exit = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (XmlPullParserException e) {
                // The reader is created before any parsing, so here it is non-null and the method
                // falls through to close it and return the partly filled result.
                if (reader == null) {
                    return result;
                }
            } catch (IOException e2) {
                if (reader == null) {
                    return result;
                }
            } catch (Throwable th) {
                if (reader != null) {
                    reader.close();
                }
                throw th;
            }
            // Reached after a normal end and after a caught XML or I/O error alike.
            reader.close();
            return result;
        }

        @Override
        public ItemListPacket parse(File file) throws IOException {
            ItemListPacket result = new ItemListPacket();
            FileReader reader = null;
            try {
                // A missing file throws FileNotFoundException here while reader is still null, so
                // the caller gets an empty ItemListPacket rather than an exception.
                reader = new FileReader(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(reader);
                boolean exit = false;
                while (!exit) {
                    switch (parser.next()) {
                        case 1: // end of document
                            exit = true;
                            break;
                        case 2: // start tag; parsing stops after the LIVE element
                            if ("LIVE".equals(parser.getName())) {
                                result.setStatusCode(Integer.parseInt(parser.getAttributeValue(null, "RESULT")));
                                if (result.getStatusCode() >= 0) {
                                    result.setItems(StringListParser.parseRules(parser.getAttributeValue(null, "STATUS")));
                                }
                                exit = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (XmlPullParserException e) {
                if (reader == null) {
                    return result;
                }
            } catch (IOException e2) {
                if (reader == null) {
                    return result;
                }
            } catch (Throwable th) {
                if (reader != null) {
                    reader.close();
                }
                throw th;
            }
            reader.close();
            return result;
        }
    }

    public AlarmStatusRequest() {
        enabled = true;
    }

    @Override
    public String toXmlBody() {
        // The body is constant; the request carries no parameters.
        return new StringBuilder("<ALARM><LIVE></LIVE></ALARM>").toString();
    }
}
