/*
 * Reads a shortcuts reply into a ShortCutsResponse. Every ITEM start tag, at any depth, becomes a
 * ShortCut with its NAME and URL attributes, appended in document order. Both overloads run the
 * same loop over a string or a file and stop only at end of document. XML and I/O errors are
 * swallowed, so the caller gets whatever items were read before the failure.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShortCutsXmlParser implements ResponseParser<ShortCutsResponse> {
    @Override
    public ShortCutsResponse parse(String data) {
        ShortCutsResponse response = new ShortCutsResponse();
        // A fresh list per call means a reply with no ITEM elements yields an empty list, never
        // null.
        response.setShortCutsList(new Vector<>());

        ShortCutsResponse.ShortCut shortCut = null;

        StringReader stringReader = null;
        try {
            stringReader = new StringReader(data);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            for (boolean done = false; !done; ) {
                int eventType = parser.next();
                String name;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        // No parent element is checked, so ITEM tags anywhere in the document are
                        // collected.
                        if ("ITEM".equals(name)) {
                            shortCut = new ShortCutsResponse.ShortCut();
                            // Added before its attributes are read; an absent NAME or URL leaves
                            // that field null.
                            response.getShortCutsList().add(shortCut);

                            String attr = parser.getAttributeValue(null, "NAME");
                            shortCut.setName(attr);

                            attr = parser.getAttributeValue(null, "URL");
                            shortCut.setUrl(attr);
                        }
                        break;
                    // The loop has no other exit, so the whole document is read even after the
                    // last ITEM.
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                }
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            // Closing in finally releases the reader on every path, including after a swallowed
            // error.
            if (stringReader != null) stringReader.close();
        }

        return response;
    }

    @Override
    public ShortCutsResponse parse(File file) throws IOException {
        ShortCutsResponse response = new ShortCutsResponse();
        response.setShortCutsList(new Vector<>());

        ShortCutsResponse.ShortCut shortCut = null;

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(fileReader);

            for (boolean done = false; !done; ) {
                int eventType = parser.next();
                String name;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if ("ITEM".equals(name)) {
                            shortCut = new ShortCutsResponse.ShortCut();
                            response.getShortCutsList().add(shortCut);

                            String attr = parser.getAttributeValue(null, "NAME");
                            shortCut.setName(attr);

                            attr = parser.getAttributeValue(null, "URL");
                            shortCut.setUrl(attr);
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                }
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            if (fileReader != null) fileReader.close();
        }

        return response;
    }
}
