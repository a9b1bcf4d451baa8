/*
 * Loads emoji definitions from a bundled JSON asset once per process and serves lookups and text
 * conversion over them. The private constructor reads the asset through loadEmojis and
 * buildEmojiFromJSON. readJsonEmoj then indexes every entry by tag, alias and category and into a
 * trie, and fills a map of literal patterns that addEmotion uses to swap aliases and emoticons for
 * emoji text. The maps are built once and only read afterwards, and getInstance hands out the
 * single shared instance. If the asset can't be opened or parsed, the error is printed, the maps
 * stay empty, and ALL_EMOJIS and EMOJI_TRIE stay null.
 */
package com.garteno.lib.widget.popupmenuchat.emoj;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EmoticonUnicodeManager {

    /**
     * Maps a compiled literal pattern to the emoji text that replaces its matches; Pattern
     * compares by identity, so adding the same source text twice gives two entries.
     */
    private final Map<Pattern, String> sEmojisMap;
    final public static String FACE_CATEGORY = "face";
    final public static String OTHER_CATEGORY = "other";
    final public static String OTHER_FAV_CATEGORY = "other_fav";
    /**
     * Category name to its emojis, in order of first appearance in the JSON because it is a
     * LinkedHashMap; emojis flagged not_full are never listed.
     */
    final private Map<String, ArrayList<Emoji>> categoryList;
    final private Map<String, Emoji> EMOJIS_BY_ALIAS;
    final private Map<String, Set<Emoji>> EMOJIS_BY_TAG;
    private List<Emoji> ALL_EMOJIS;
    private EmojiTrie EMOJI_TRIE;
    private static EmoticonUnicodeManager instance;
    private Context context;

    private EmoticonUnicodeManager(Context context) {
        this.context = context;
        sEmojisMap = new Hashtable<Pattern, String>();
        categoryList = new LinkedHashMap<>();
        EMOJIS_BY_ALIAS = new HashMap<>();
        EMOJIS_BY_TAG = new HashMap<>();
        InputStream stream = null;
        try {
            stream = context.getApplicationContext().getAssets().open("emoj/emoj_unicode.json");
            readJsonEmoj(stream);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static EmoticonUnicodeManager getInstance(Context context) {
        // Created lazily on the first call; later calls ignore their context argument and return
        // the same object.
        if (instance == null) {
            instance = new EmoticonUnicodeManager(context.getApplicationContext());
        }
        return instance;
    }

    private static String inputStreamToString(final InputStream stream)
            throws IOException {
        // Read data from stream
        final StringBuilder builder = new StringBuilder();
        final InputStreamReader inputStreamReader = new InputStreamReader(
                stream, "UTF-8");
        final BufferedReader searchReader = new BufferedReader(inputStreamReader);
        // readLine drops line terminators, so lines are joined with nothing between them.
        for (String line; (line = searchReader.readLine()) != null; ) {
            builder.append(line);
        }
        searchReader.close();
        return (builder.toString());
    }

    /**
     * Converts {@link JSONArray} to {@link List} of {@link String}'s
     *
     * @param jsonArray to be converted
     * @return list or null
     * @throws JSONException
     */
    private static List<String> jsonArrayToStringList(final JSONArray jsonArray)
            throws JSONException {
        // A null array yields null rather than an empty list, so callers must check for it.
        if (jsonArray != null) {
            final List<String> result = new ArrayList<String>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
            return (result);
        } else {
            return (null);
        }
    }

    /**
     * Loads {@link Emoji}'s from JSON file
     *
     * @param stream to get data
     * @return list of {@link Emoji}'s
     * @throws JSONException
     * @throws IOException
     */
    private static List<Emoji> loadEmojis(final InputStream stream)
            throws IOException, JSONException {
        // The whole asset must be one top-level JSON array of objects.
        final JSONArray array = new JSONArray(inputStreamToString(stream));
        final List<Emoji> emojis = new ArrayList<Emoji>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final Emoji currentEmoji = buildEmojiFromJSON(object);
            // Objects without an "emoji" key come back null and are skipped.
            if (currentEmoji != null) {
                emojis.add(currentEmoji);
            }
        }
        return (emojis);
    }

    private static Emoji buildEmojiFromJSON(final JSONObject object)
            throws UnsupportedEncodingException, JSONException {
        if (!object.has("emoji")) {
            return null;
        }
        final byte[] emojiBytes = object.getString("emoji").getBytes("UTF-8");

        final String description = (object.has("description") ? object
                .getString("description") : null);
        final String category = (object.has("category") ? object
                .getString("category") : null);
        final boolean supportsFitzpatrick = (object
                .has("supports_fitzpatrick") ? object
                .getBoolean("supports_fitzpatrick") : false);
        // not_full counts as set only when its string value is exactly "1"; any other value or a
        // missing key means full support.
        final boolean notFull = (object.has("not_full") ? "1".equals(object
                .getString("not_full")) : false);
        // emoticons is optional, but aliases and tags use getJSONArray, which throws JSONException
        // when the key is absent and aborts the whole load.
        final List<String> emoticons = object.has("emoticons") ? jsonArrayToStringList(object.getJSONArray("emoticons")) : null;
        final List<String> aliases = jsonArrayToStringList(object
                .getJSONArray("aliases"));

        final List<String> tags = jsonArrayToStringList(object
                .getJSONArray("tags"));

        final Emoji currentEmoji = new Emoji(category, description, notFull, supportsFitzpatrick, aliases,
                tags, emoticons, emojiBytes);
        return currentEmoji;
    }

    private void readJsonEmoj(InputStream stream) throws IOException, JSONException {
        ALL_EMOJIS = loadEmojis(stream);

        for (Emoji emoji : ALL_EMOJIS) {
            for (String tag : emoji.getTags()) {
                // Creates the tag's set the first time the tag is seen; the set keeps one copy
                // even if an emoji lists a tag twice.
                if (EMOJIS_BY_TAG.get(tag) == null) {
                    EMOJIS_BY_TAG.put(tag, new HashSet<Emoji>());
                }
                EMOJIS_BY_TAG.get(tag).add(emoji);
            }
            if (emoji.getAliases() != null) {
                for (String alias : emoji.getAliases()) {
                    // A later emoji with the same alias replaces the earlier one here.
                    EMOJIS_BY_ALIAS.put(alias, emoji);
                    if (!emoji.isNotFullSupport()) {
                        // The alias is wrapped in literal parentheses, so alias "smile" makes the
                        // text "(smile)" convertible by addEmotion; not_full emojis stay findable
                        // by alias but are never substituted.
                        addPattern(sEmojisMap, "(" + alias + ")", emoji.getUnicode());
                    }
                }
            }
            if (!emoji.isNotFullSupport() && emoji.getEmoticons() != null) {
                for (String emoticon : emoji.getEmoticons()) {
                    addPattern(sEmojisMap, emoticon, emoji.getUnicode());
                }
            }
            if (!emoji.isNotFullSupport()) {
                String category = emoji.getCategory();
                // A missing or empty category falls into "other", not "other_fav".
                if (TextUtils.isEmpty(category)) {
                    category = OTHER_CATEGORY;
                }
                ArrayList<Emoji> arr = categoryList.get(category);
                if (arr == null) {
                    arr = new ArrayList<Emoji>();
                    categoryList.put(category, arr);
                }
                arr.add(emoji);
            }
        }
        // The trie is built from every loaded emoji, including not_full ones, so getByUnicode and
        // isEmoji(char[]) see them too.
        EMOJI_TRIE = new EmojiTrie(ALL_EMOJIS);
    }

    /**
     * Returns the live list, not a copy; it is null if loading failed.
     */
    public Collection<Emoji> getAll() {
        return ALL_EMOJIS;
    }

    /**
     * Get {@link Emoji} by tag
     *
     * @param tag to search for
     * @return set of {@link Emoji}'s related to the tag
     */
    public Set<Emoji> getForTag(final String tag) {
        if (tag == null) {
            return null;
        }
        return EMOJIS_BY_TAG.get(tag);
    }

    /**
     * Return all available tags
     *
     * @return list of tags
     */
    public Collection<String> getAllTags() {
        // Live key view of the tag map.
        return EMOJIS_BY_TAG.keySet();
    }

    /**
     * Get {@link Emoji} by alias
     *
     * @param alias to search for
     * @return {@link Emoji} related to the alias
     */
    public Emoji getForAlias(final String alias) {
        if (alias == null) {
            return null;
        }
        // trimAlias lets callers pass either "smile" or "(smile)".
        return EMOJIS_BY_ALIAS.get(trimAlias(alias));
    }

    /**
     * Get {@link Emoji} by unicode
     *
     * @param unicode to search for
     * @return {@link Emoji} related to the unicode
     */
    public Emoji getByUnicode(final String unicode) {
        if (unicode == null) {
            return null;
        }
        return EMOJI_TRIE.getEmoji(unicode);
    }

    private String trimAlias(String alias) {
        // Strips at most one leading "(" and, independently, one trailing ")"; "(smile" becomes
        // "smile".
        if (alias.startsWith("(")) {
            alias = alias.substring(1);
        }
        if (alias.endsWith(")")) {
            alias = alias.substring(0, alias.length() - 1);
        }
        return alias;
    }

    public boolean isOnlyEmojis(String value) {
        if (value != null) {
            // remove all available emojis from message text
            String result = EmojiParser.removeAllEmojis(context, value);
            // True when nothing is left after removal, so an empty value also counts.
            if (result.isEmpty())
                return true;
            else
                return false;
        }

        return false;
    }

    public ArrayList<Emoji> getFaceEmoticonList() {
        // Null when no loaded emoji had the category "face".
        return categoryList.get(FACE_CATEGORY);
    }

    public ArrayList<Emoji> getOtherEmoticonList() {
        // Returns the "other_fav" list, which only holds entries whose JSON category is literally
        // "other_fav"; uncategorised emojis go to "other".
        return categoryList.get(OTHER_FAV_CATEGORY);
    }

    public boolean isEmoticonAlone(String text) {
        // The limit applies before trimming, so one emoji padded to 101 characters with spaces
        // returns false.
        if (text.length() > 100)
            return false;
        text = text.trim();
        // Removes only ASCII spaces; tabs and newlines stay in the text.
        text = text.replaceAll(" ", "");
        if (isOnlyEmojis(text) == true)
            return true;
        else
            return false;
    }

    public EmojiTrie.Matches isEmoji(char[] sequence) {
        return (EMOJI_TRIE.isEmoji(sequence));
    }

    public boolean isEmoji(String str) {
        if (str == null)
            return false;
        char[] tmpEmoj = str.toCharArray();
        EmojiParser.UnicodeCandidate candidate = EmojiParser.getNextUnicodeCandidate(context,tmpEmoj, 0);
        if (candidate == null)
            return false;
        // True only when the first candidate starts at 0 and its getFitzpatrickEndIndex reaches
        // the end of the string; "x" followed by an emoji fails because the candidate starts at 1.
        if (candidate.getEmojiStartIndex() == 0 && candidate.getFitzpatrickEndIndex() == str.length()) {
            return true;
        }
        return false;
    }

    public void addEmotion(SpannableStringBuilder text) {
        // Hashtable iteration order is unspecified, so which pattern is applied first isn't fixed,
        // and text inserted by one pattern can be matched by a later one.
        for (Map.Entry<Pattern, String> emojiEntry : sEmojisMap.entrySet()) {
            Matcher matcher = emojiEntry.getKey().matcher(text);
            int from = 0;
            // find(from) resets the matcher and reads the builder's current length, so it stays
            // usable after each replace.
            while (matcher.find(from)) {
                int start = matcher.start();
                text.replace(start,
                        matcher.end(), emojiEntry.getValue());
                // Resumes right after the inserted text: "(smile)" matched at 4 and replaced by a
                // two-char string resumes at 6, so this pattern never rescans its own output.
                from = start + emojiEntry.getValue().length();
            }
        }
    }

    private void addPattern(Map<Pattern, String> map, String smile,
                            String resource) {
        // Pattern.quote makes the text literal, so ":)" or "(" needs no escaping.
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }
}
