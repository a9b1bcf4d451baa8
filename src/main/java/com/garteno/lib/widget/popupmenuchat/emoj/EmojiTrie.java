/*
 * Built once from a collection of emojis, the trie stores one node per char of each emoji's text
 * and marks the node where a text ends with that emoji. Lookups walk from the root and report
 * whether a char range is a whole emoji, a prefix of one, or neither.
 */
package com.garteno.lib.widget.popupmenuchat.emoj;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A character trie over the unicode of every emoji, to tell whether a run of chars is an emoji,
 * the start of one, or neither, and to find the emoji of a unicode string.
 */
public class EmojiTrie {
    public enum Matches {
        EXACTLY, POSSIBLY, IMPOSSIBLE;

        public boolean exactMatch() {
            return this == EXACTLY;
        }

        public boolean impossibleMatch() {
            return this == IMPOSSIBLE;
        }
    }

    private final Node root = new Node();
    /**
     * Length in chars of the longest emoji text inserted.
     */
    final int maxDepth;

    public EmojiTrie(Collection<Emoji> emojis) {
        int depth = 0;
        for (Emoji emoji : emojis) {
            String unicode = emoji.getUnicode();
            Node node = root;
            for (char c : unicode.toCharArray()) {
                Node child = node.children.get(c);
                if (child == null) {
                    child = new Node();
                    node.children.put(c, child);
                }
                node = child;
            }
            // If two emojis share a text, the later one replaces the earlier at this node.
            node.emoji = emoji;
            depth = Math.max(depth, unicode.length());
        }
        maxDepth = depth;
    }

    public Matches isEmoji(char[] sequence) {
        return isEmoji(sequence, 0, sequence == null ? 0 : sequence.length);
    }

    /** Matches for the chars from start (inclusive) to end (exclusive). */
    public Matches isEmoji(char[] sequence, int start, int end) {
        // Bad bounds and null arrays give IMPOSSIBLE instead of an exception.
        if (sequence == null || start < 0 || start > end || end > sequence.length) {
            return Matches.IMPOSSIBLE;
        }
        Node node = find(sequence, start, end);
        if (node == null) {
            return Matches.IMPOSSIBLE;
        }
        // A node with no emoji means the chars are only a prefix of a longer emoji.
        return node.emoji != null ? Matches.EXACTLY : Matches.POSSIBLY;
    }

    public Emoji getEmoji(String unicode) {
        char[] chars = unicode.toCharArray();
        Node node = find(chars, 0, chars.length);
        // A prefix that is not itself an emoji also returns null.
        return node != null ? node.emoji : null;
    }

    private Node find(char[] sequence, int start, int end) {
        Node node = root;
        for (int i = start; i < end && node != null; i++) {
            node = node.children.get(sequence[i]);
        }
        return node;
    }

    private static class Node {
        final Map<Character, Node> children = new HashMap<>();
        Emoji emoji;
    }
}
