/*
 * Stateless helpers that scan a char array left to right with the trie held by
 * EmoticonUnicodeManager. getNextUnicodeCandidate tries each position in turn and asks
 * getEmojiEndPos for the longest match there. When the found emoji allows it, the match is
 * extended over a following skin tone. removeAllEmojis calls it repeatedly, resuming after each
 * candidate.
 */
package com.garteno.lib.widget.popupmenuchat.emoj;

import android.content.Context;

/**
 * Finds the emojis of a text with the trie of EmoticonUnicodeManager: the longest emoji at each
 * position, followed by an optional Fitzpatrick skin tone modifier when the emoji takes one.
 */
public final class EmojiParser {
    private EmojiParser() {
    }

    /** The text with every emoji (and its skin tone) taken out. */
    public static String removeAllEmojis(Context context, String str) {
        char[] chars = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        int prev = 0;
        UnicodeCandidate candidate;
        while ((candidate = getNextUnicodeCandidate(context, chars, prev)) != null) {
            // Copies the text between the previous match and this one, then skips past the emoji
            // and any tone. For a, then a two-char emoji at 1..3, then b, this appends a, resumes
            // at 3 and appends b at the end, giving ab.
            sb.append(chars, prev, candidate.getEmojiStartIndex() - prev);
            prev = candidate.getFitzpatrickEndIndex();
        }
        sb.append(chars, prev, chars.length - prev);
        return sb.toString();
    }

    /** The first emoji at or after start, or null. */
    public static UnicodeCandidate getNextUnicodeCandidate(Context context, char[] chars, int start) {
        EmoticonUnicodeManager manager = EmoticonUnicodeManager.getInstance(context);
        for (int i = start; i < chars.length; i++) {
            int end = getEmojiEndPos(manager, chars, i);
            if (end != -1) {
                Emoji emoji = manager.getByUnicode(new String(chars, i, end - i));
                int toneLength = 0;
                // A null emoji from the manager still yields a candidate, but without a tone. The
                // tone adds two chars because the modifiers lie outside the basic plane and take a
                // surrogate pair.
                if (emoji != null && emoji.supportsFitzpatrick() && isFitzpatrick(chars, end)) {
                    toneLength = 2;
                }
                return new UnicodeCandidate(emoji, i, end, end + toneLength);
            }
        }
        return null;
    }

    /** The end of the longest emoji starting at start, or -1. */
    private static int getEmojiEndPos(EmoticonUnicodeManager manager, char[] text, int start) {
        int best = -1;
        // Grows the slice one char at a time and stops as soon as no emoji can start with it,
        // keeping the last exact match. With emojis AB and ABCD and text ABCX, j=2 records 2, j=3
        // is only a prefix and j=4 is impossible, so 2 is returned.
        for (int j = start + 1; j <= text.length; j++) {
            char[] part = new char[j - start];
            System.arraycopy(text, start, part, 0, part.length);
            EmojiTrie.Matches status = manager.isEmoji(part);
            if (status == null || status.impossibleMatch()) {
                return best;
            }
            if (status.exactMatch()) {
                best = j;
            }
        }
        return best;
    }

    /** Skin tone modifiers are U+1F3FB to U+1F3FF, two chars each. */
    private static boolean isFitzpatrick(char[] chars, int index) {
        // Needs two chars from index so the code point read below is a full surrogate pair.
        if (index + 1 >= chars.length) {
            return false;
        }
        int codePoint = Character.codePointAt(chars, index);
        return codePoint >= 0x1F3FB && codePoint <= 0x1F3FF;
    }

    /**
     * Half-open index ranges into the scanned array: the emoji spans startIndex to emojiEndIndex,
     * and fitzpatrickEndIndex equals emojiEndIndex when no tone follows.
     */
    public static class UnicodeCandidate {
        private final Emoji emoji;
        private final int startIndex;
        private final int emojiEndIndex;
        private final int fitzpatrickEndIndex;

        UnicodeCandidate(Emoji emoji, int startIndex, int emojiEndIndex, int fitzpatrickEndIndex) {
            this.emoji = emoji;
            this.startIndex = startIndex;
            this.emojiEndIndex = emojiEndIndex;
            this.fitzpatrickEndIndex = fitzpatrickEndIndex;
        }

        public Emoji getEmoji() {
            return emoji;
        }

        public int getEmojiStartIndex() {
            return startIndex;
        }

        public int getEmojiEndIndex() {
            return emojiEndIndex;
        }

        public int getFitzpatrickEndIndex() {
            return fitzpatrickEndIndex;
        }
    }
}
