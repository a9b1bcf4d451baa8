/*
 * Loads an emoji catalogue from the app's bundled XML asset once and serves lookups over it. A
 * private constructor parses the asset into category nodes, each holding its emoji items, plus a
 * flat name-to-emoji map. It then copies the categories into a list in document order. Callers
 * reach the shared instance through getInstance and then query by emoji name or by category name.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.content.Context;

import app.messenger.EmoticonItem;
import app.messenger.ParcelableTreeNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EmojiInitializer {
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static EmojiInitializer instance = null;
    /**
     * Category nodes keyed by their name attribute, in XML order; a repeated name replaces the
     * node but keeps its first position.
     */
    private LinkedHashMap<String, ParcelableTreeNode> categoryMap;
    /**
     * Every emoji keyed by its name, filled in as each emoj element closes.
     */
    private LinkedHashMap<String, EmoticonItem> emojis;
    private ArrayList<ParcelableTreeNode> categoryList;

    private EmojiInitializer(Context context) {
        try {
            // Reads the asset through the application context; parsing fills both maps before the
            // category list is copied from them.
            parseXml(context.getApplicationContext().getAssets().open("emoj/emoj.xml"));
            // The list is a snapshot taken after parsing, in the order the categories appeared in
            // the XML.
            categoryList = new ArrayList<>(categoryMap.values());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public EmoticonItem getEmoji(String key) {
        return emojis.get(key);
    }

    public ArrayList<ParcelableTreeNode> getCategories() {
        return categoryList;
    }

    public ArrayList<EmoticonItem> getEmojisForCategory(String categoryName) {
        // A name not present in the map falls back to the first category's emojis, so an unknown
        // name shows that category instead.
        if (categoryMap.get(categoryName) == null)
            return getCategories().get(0).getChildren();
        return categoryMap.get(categoryName).getChildren();
    }

    public static EmojiInitializer getInstance(Context context) {
        if (instance == null)
            instance = new EmojiInitializer(context);
        return instance;
    }

    private void parseXml(InputStream inputStream) {
        try {
            int eventType;
            String tagName;
            XmlPullParserFactory parserFactory = null;
            XmlPullParser parser = null;
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newPullParser();
            // With namespace processing off, attributes are read by their plain names, which is
            // why every lookup below passes a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);

            ParcelableTreeNode curCategory = null;
            EmoticonItem currentEmoj = null;

            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The maps are created when the document starts, so each parse begins from
                        // empty collections.
                        emojis = new LinkedHashMap<>();
                        categoryMap = new LinkedHashMap<>();
                        break;
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if (tagName.equals("category")) {
                            String categoryName = parser.getAttributeValue(null, "name");
                            String cDisplayName = parser.getAttributeValue(null, "display_name");
                            String cFilePath = parser.getAttributeValue(null, "file_path");
                            String cFilePathA = parser.getAttributeValue(null, "file_path_active");

                            curCategory = new ParcelableTreeNode();
                            curCategory.setKey(categoryName);
                            curCategory.setLabel(cDisplayName);
                            curCategory.setUrl(cFilePath);
                            curCategory.setActiveUrl(cFilePathA);
                            // Emoji elements that follow are attached to this node until the next
                            // category element begins.
                            categoryMap.put(curCategory.getKey(), curCategory);

                        } else if (tagName.equals("emoj")) {
                            String emojName = parser.getAttributeValue(null, "name");
                            String emojFilePath = parser.getAttributeValue(null, "file_path");
                            String emojKeyboard = parser.getAttributeValue(null, "keyboard");
                            String emojTooltip = parser.getAttributeValue(null, "tooltip");
                            emojFilePath = String.format("file:///android_asset/%s", emojFilePath);

                            currentEmoj = new EmoticonItem(emojName, emojFilePath, emojKeyboard, emojTooltip);
                            curCategory.addChild(currentEmoj);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        // The emoji enters the flat map only when its element closes; a repeated
                        // name overwrites the earlier item in the map while both stay in their
                        // categories.
                        if (tagName.equalsIgnoreCase("emoj")) {
                            if (currentEmoj != null)
                                emojis.put(currentEmoj.getEmojiName(), currentEmoj);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
