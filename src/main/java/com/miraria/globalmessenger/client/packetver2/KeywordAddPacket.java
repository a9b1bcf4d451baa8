/*
 * Builds the request that adds a push keyword for a client, and parses the server's PUSHKEYWORDADD
 * reply into a PushKeywordPacket. toXmlBody wraps one PUSHKEYWORDADD element in USER, with
 * CLIENTKEY and KEYWORD attributes passed through escapeHtml. The nested parser reads the first
 * matching element, from either a string or a file.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KeywordAddPacket extends XmlMessage {

    private String clientKey;
    private String keyword;

    public KeywordAddPacket(String clientKey, String keyword) {
        this.clientKey = clientKey;
        this.keyword = keyword;
    }

    @Override
    public String toXmlBody() {
        // For example, clientKey "c1" and keyword "news" yield <USER><PUSHKEYWORDADD
        // CLIENTKEY="c1" KEYWORD="news"></PUSHKEYWORDADD></USER> when escapeHtml leaves both
        // values unchanged.
        return "<USER><PUSHKEYWORDADD CLIENTKEY=\"" + escapeHtml(clientKey) + "\" KEYWORD=\"" + escapeHtml(keyword) + "\"></PUSHKEYWORDADD></USER>";
    }

    /**
     * Both parse variants share the same loop: they stop at the first PUSHKEYWORDADD start tag or
     * at the document end. XML and read errors are swallowed, and the item is returned with
     * whatever was set before the failure.
     */
    public static class KeywordAddParser implements ResponseParser<PushKeywordPacket> {
        @Override
        public PushKeywordPacket parse(String body) {
            StringReader reader = null;
            PushKeywordPacket item = new PushKeywordPacket();
            try {
                reader = new StringReader(body);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);

                boolean stop = false;
                while (!stop) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG) {
                        if ("PUSHKEYWORDADD".equals(parser.getName())) {
                            // -1 marks a missing or non-numeric RESULT. Integer.parseInt throws
                            // for null as well as for text like "ok", and the exception is printed
                            // rather than rethrown.
                            int code = -1;
                            try {
                                code = Integer.parseInt(parser.getAttributeValue(null, "RESULT"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            item.setStatusCode(code);
                            // KEYWORD goes to setUserKey and ID to setId, while CLIENTKEY is read
                            // and passed to ignoreValue.
                            item.ignoreValue(parser.getAttributeValue(null, "CLIENTKEY"));
                            item.setUserKey(parser.getAttributeValue(null, "KEYWORD"));
                            item.setId(parser.getAttributeValue(null, "ID"));
                            stop = true;
                        }
                    } else if (event == XmlPullParser.END_DOCUMENT) {
                        stop = true;
                    }
                }
            } catch (XmlPullParserException ignore) {
            } catch (IOException ignore) {
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            return item;
        }

        @Override
        public PushKeywordPacket parse(File input) throws IOException {
            FileReader fileReader = null;
            PushKeywordPacket item = new PushKeywordPacket();
            try {
                fileReader = new FileReader(input);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fileReader);

                boolean stop = false;
                while (!stop) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG) {
                        if ("PUSHKEYWORDADD".equals(parser.getName())) {
                            int code = -1;
                            try {
                                code = Integer.parseInt(parser.getAttributeValue(null, "RESULT"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            item.setStatusCode(code);
                            item.ignoreValue(parser.getAttributeValue(null, "CLIENTKEY"));
                            item.setUserKey(parser.getAttributeValue(null, "KEYWORD"));
                            item.setId(parser.getAttributeValue(null, "ID"));
                            stop = true;
                        }
                    } else if (event == XmlPullParser.END_DOCUMENT) {
                        stop = true;
                    }
                }
            } catch (XmlPullParserException ignore) {
            } catch (IOException ignore) {
            } finally {
                if (fileReader != null) {
                    fileReader.close();
                }
            }

            return item;
        }
    }
}
