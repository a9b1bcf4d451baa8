/*
 * Builds a folder-deletion request and reads the server's FOLDERDEL reply into a TextItem. The
 * packet stores only the folder key, which toXmlBody places in a FOLDERDEL element under USER. The
 * nested parser stops at the first FOLDERDEL element of a reply string or file, turns RESULT into
 * the status code and puts FOLDERKEY in the item's text. Unlike the cancel parser, a missing or
 * empty RESULT sets status 0 instead of leaving it unset, and both parse methods here drop XML and
 * read errors.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeleteFolderPacket extends XmlMessage {
    
    private String folderKey;
    
    public DeleteFolderPacket(String folderKey) {
        super();
        this.folderKey = folderKey;
    }
    
    @Override
    public String toXmlBody() {
        // For example, folder key F9 produces <USER><FOLDERDEL FOLDERKEY="F9"></FOLDERDEL></USER>.
        return "<USER><FOLDERDEL FOLDERKEY=\""+folderKey+"\"></FOLDERDEL></USER>";
    }
    
    public static class DeleteFolderParser implements ResponseParser<TextItem> {
        @Override
        public TextItem parse(String xml) {
            // The item is created first, so a reply without a FOLDERDEL element yields an item
            // with nothing set.
            TextItem entry = new TextItem();
            StringReader reader = null;
            try {
                reader = new StringReader(xml);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                boolean done = false;
                while (!done) {
                    int eventType = parser.next();
                    if(eventType == XmlPullParser.START_TAG) {
                        if("FOLDERDEL".equals(parser.getName())) {
                            String result = parser.getAttributeValue(null, "RESULT");
                            // TextUtils.isEmpty treats null and "" alike, so an absent RESULT and
                            // RESULT="" both give status 0, while RESULT="3" gives 3.
                            if(TextUtils.isEmpty(result)) {
                                entry.setStatusCode(0);
                            } else {
                                entry.setStatusCode(Integer.parseInt(result));
                            }
                            // The folder key from the reply is the only text the item receives.
                            entry.setText(parser.getAttributeValue(null, "FOLDERKEY"));
                            // Only the first matching element is read
                            done = true;
                        }
                    } else if(eventType == XmlPullParser.END_DOCUMENT) {
                        done = true;
                    }
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                if(reader != null) {
                    reader.close();
                }
            }
            return entry;
        }

        @Override
        public TextItem parse(File file) throws IOException {
            TextItem entry = new TextItem();
            FileReader reader = null;
            try {
                reader = new FileReader(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                boolean done = false;
                while (!done) {
                    int eventType = parser.next();
                    if(eventType == XmlPullParser.START_TAG) {
                        if("FOLDERDEL".equals(parser.getName())) {
                            String result = parser.getAttributeValue(null, "RESULT");
                            if(TextUtils.isEmpty(result)) {
                                entry.setStatusCode(0);
                            } else {
                                entry.setStatusCode(Integer.parseInt(result));
                            }
                            entry.setText(parser.getAttributeValue(null, "FOLDERKEY"));
                            done = true;
                        }
                    } else if(eventType == XmlPullParser.END_DOCUMENT) {
                        done = true;
                    }
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                if(reader != null) {
                    reader.close();
                }
            }
            return entry;
        }
    }
}
