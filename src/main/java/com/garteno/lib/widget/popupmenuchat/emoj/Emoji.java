/*
 * Immutable value object for one emoji, with its text decoded from UTF-8 bytes and its lists fixed
 * at construction. Equality and hashing use the decoded text for real emojis and the category for
 * placeholders, whose text is empty. So placeholders of one category compare equal to each other,
 * while real emojis compare by character sequence.
 */
package com.garteno.lib.widget.popupmenuchat.emoj;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One unicode emoji as loaded by EmoticonUnicodeManager from its JSON list. An Emoji made from a
 * category name alone is a placeholder (a section title or an empty slot): its unicode is empty.
 */
public class Emoji implements IEmoj {
    private final String category;
    private final String description;
    private final boolean notFullSupport;
    private final boolean supportsFitzpatrick;
    private final List<String> aliases;
    private final List<String> tags;
    private final List<String> emoticons;
    private final String unicode;

    public Emoji(String category) {
        this(category, null, false, false, null, null, null, null);
    }

    public Emoji(String category, String description, boolean notFullSupport, boolean supportsFitzpatrick,
                 List<String> aliases, List<String> tags, List<String> emoticons, byte[] bytes) {
        this.category = category;
        this.description = description;
        this.notFullSupport = notFullSupport;
        this.supportsFitzpatrick = supportsFitzpatrick;
        // Aliases and tags are copied into read-only lists, so the caller cannot change them
        // later. Absent aliases stay null, absent tags become an empty list, and emoticons are
        // kept as the reference given.
        this.aliases = aliases == null ? null : Collections.unmodifiableList(new ArrayList<>(aliases));
        this.tags = tags == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(tags));
        this.emoticons = emoticons;
        String text = "";
        // Null bytes leave the text empty. UTF-8 is a charset every Java platform must support, so
        // the catch only satisfies the checked exception.
        if (bytes != null) {
            try {
                text = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                text = "";
            }
        }
        this.unicode = text;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public boolean isNotFullSupport() {
        return notFullSupport;
    }

    public boolean supportsFitzpatrick() {
        return supportsFitzpatrick;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<String> getEmoticons() {
        return emoticons;
    }

    public String getUnicode() {
        return unicode;
    }

    /** The key shown under the preview: the first alias in the (alias) form typed in messages. */
    public String getEmojDescriptionKey() {
        // With aliases [smile, happy] this gives (smile); with none it falls back to the
        // description, then to an empty string.
        if (aliases != null && !aliases.isEmpty()) {
            return "(" + aliases.get(0) + ")";
        }
        return description != null ? description : "";
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Emoji)) {
            return false;
        }
        Emoji o = (Emoji) other;
        // The category branch only applies when both texts are empty; String.valueOf lets two null
        // categories compare equal.
        return unicode.equals(o.unicode) && (unicode.length() > 0 || String.valueOf(category).equals(String.valueOf(o.category)));
    }

    @Override
    public int hashCode() {
        // Uses the same split as equals, so equal objects always hash alike.
        return unicode.length() > 0 ? unicode.hashCode() : String.valueOf(category).hashCode();
    }

    @Override
    public String toString() {
        return unicode;
    }
}
