/*
 * Reads a memo from XML given either as a string or as a file; both methods use the same
 * pull-parser loop. The MEMO attribute of a MEMOREVDATA element becomes the content and SENDER
 * becomes the title, and every other element is ignored. The loop ends at END_DOCUMENT or at the
 * first parse error. A MemoMessage is returned in every case, empty if no such element was read.
 */
package app.messenger;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MemoReceiveParser implements XmlParser<MemoMessage> {

    @Override
    public MemoMessage parse(String xml) {
        MemoMessage memoMessage = new MemoMessage();
        StringReader reader = null;
        try {
            reader = new StringReader(xml);
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so element and attribute names are matched as plain
            // strings, including any prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            boolean isBreak = false;
            while (!isBreak) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each MEMOREVDATA element overwrites the previous values, so the last one
                        // wins; a missing attribute is stored as null.
                        if ("MEMOREVDATA".equals(parser.getName())) {
                            memoMessage.setContent(parser.getAttributeValue(null, "MEMO"));
                            memoMessage.setTitle(parser.getAttributeValue(null, "SENDER"));
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        isBreak = true;
                        break;
                }
            }
        } catch (final XmlPullParserException e) {
            // malformed input yields whatever was parsed so far
        } catch (final IOException e) {
            // malformed input yields whatever was parsed so far
        } finally {
            if (reader != null) reader.close();
        }
        return memoMessage;
    }

    @Override
    public MemoMessage parse(File file) throws IOException {
        MemoMessage memoMessage = new MemoMessage();
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            boolean isBreak = false;
            while (!isBreak) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("MEMOREVDATA".equals(parser.getName())) {
                            memoMessage.setContent(parser.getAttributeValue(null, "MEMO"));
                            memoMessage.setTitle(parser.getAttributeValue(null, "SENDER"));
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        isBreak = true;
                        break;
                }
            }
        } catch (final XmlPullParserException e) {
            // malformed or unreadable input yields whatever was parsed so far
        } catch (final IOException e) {
            // malformed or unreadable input yields whatever was parsed so far
        } finally {
            if (reader != null) reader.close();
        }
        return memoMessage;
    }

}
