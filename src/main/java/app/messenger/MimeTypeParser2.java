/*
 * Reads an XML resource of file-extension to MIME type entries into a fresh MimeTypeMap2. parse
 * stores the given parser in a field and then calls readMimeTypes. That method walks the events
 * and adds one mapping for each type element through parseMimeType.
 */
package app.messenger;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MimeTypeParser2 {

    private XmlPullParser parser;
    private MimeTypeMap2 mimeTypeMap;

    public MimeTypeParser2() {
    }

    /**
     * Reads the attributes of the parser's current start tag; a missing attribute passes null to
     * addMapping.
     */
    private void parseMimeType() {
        String extension = parser.getAttributeValue(null, "extension"); //$NON-NLS-1$
        String type = parser.getAttributeValue(null, "mimetype"); //$NON-NLS-1$
        mimeTypeMap.addMapping(extension, type);
    }

    public MimeTypeMap2 parse(XmlResourceParser parser)
            throws IOException, XmlPullParserException {
        this.parser = parser;
        return readMimeTypes();
    }

    /**
     * Needs the parser field that parse sets; called before that, parser is null and the first
     * call throws NullPointerException. Each call replaces mimeTypeMap, so mappings never carry
     * over from one parse to the next.
     */
    public MimeTypeMap2 readMimeTypes() throws IOException,
            XmlPullParserException {
        mimeTypeMap = new MimeTypeMap2();
        int type;
        // Starts from the current event rather than calling next() first, so a tag the parser is
        // already positioned on is still read.
        for (type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
                .next()) {
            String name = parser.getName();

            switch (type) {
                case XmlPullParser.START_TAG:
                    if (!name.equals("MimeTypes")) {
                        if (name.equals("type")) {
                            parseMimeType();
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:
                    if (name.equals("MimeTypes")) {
                        // nothing to do
                    }
                    break;
            }
        }
        return mimeTypeMap;
    }


}
