/*
 * Asks the server for its new-data state and reads the answer. The request body is a fixed element
 * with no parameters. Each of the two parse methods reads up to the first MNEWDATA element: it
 * copies the TOTAL attribute and, when TOTAL is nonzero, also the element's text.
 */
package app.messenger;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewDataRequest extends XmlMessage {

    @Override
    public String toXmlBody() {

        StringBuilder builder = new StringBuilder();
        builder.append("<USER><MNEWDATA></MNEWDATA></USER>");

        return builder.toString();
    }

    /**
     * The two parse methods use the same event loop and differ only in their input source.
     */
    public static class NewDataParser implements XmlParser<LongHolder> {

        /**
         * If no MNEWDATA element appears before the document ends, the holder is returned with its
         * default values. XML and I/O errors are swallowed, and the holder is returned as far as
         * it was filled.
         */
        @Override
        public LongHolder parse(String responseBody) {
            LongHolder longHolder = new LongHolder();
            StringReader sreader = null;
            try {
                sreader = new StringReader(responseBody);

                XmlPullParser xpp = Xml.newPullParser();
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xpp.setInput(sreader);

                boolean isDone = false;
                while (!isDone) {
                    int eventType = xpp.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("MNEWDATA".equals(xpp.getName())) {
                                // A missing or non-numeric TOTAL throws NumberFormatException,
                                // which neither catch block handles, so it reaches the caller.
                                longHolder.setTimestamp(Long.parseLong(xpp.getAttributeValue(null, "TOTAL")));
                                // A TOTAL of zero marks the reply as having no extension, and the
                                // element text is not read. Any other value also stores the
                                // element text through nextText().
                                if (longHolder.getTimestamp() == 0) {
                                    longHolder.setExtension(false);
                                } else {
                                    longHolder.setExtension(true);
                                    longHolder.setDecryptString(xpp.nextText());
                                }
                                // parsing stops after the first MNEWDATA element
                                isDone = true;
                            }

                            break;
                        case XmlPullParser.END_DOCUMENT:
                            isDone = true;
                            break;
                    }
                }

            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                if (sreader != null)
                    sreader.close();
            }

            return longHolder;
        }

        /**
         * If the file cannot be opened, the FileNotFoundException is caught as an IOException and
         * an unfilled holder comes back. Only a failure while closing the reader propagates as the
         * declared IOException.
         */
        @Override
        public LongHolder parse(File file) throws IOException {
            LongHolder longHolder = new LongHolder();
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);

                XmlPullParser xpp = Xml.newPullParser();
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xpp.setInput(fileReader);

                boolean isDone = false;
                while (!isDone) {
                    int eventType = xpp.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("MNEWDATA".equals(xpp.getName())) {
                                // As in the string parser, a missing or non-numeric TOTAL is not
                                // caught here.
                                longHolder.setTimestamp(Long.parseLong(xpp.getAttributeValue(null, "TOTAL")));
                                if (longHolder.getTimestamp() == 0) {
                                    longHolder.setExtension(false);
                                } else {
                                    longHolder.setExtension(true);
                                    longHolder.setDecryptString(xpp.nextText());
                                }
                                // parsing stops after the first MNEWDATA element
                                isDone = true;
                            }

                            break;
                        case XmlPullParser.END_DOCUMENT:
                            isDone = true;
                            break;
                    }
                }

            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                // The reader is null here only when opening the file failed.
                if (fileReader != null) {
                    fileReader.close();
                }
            }

            return longHolder;
        }

    }

}
