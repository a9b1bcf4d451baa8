/*
 * Scans character input through a sliding window of at most 32768 chars over a Reader that must
 * support mark. Before most reads, fill checks whether the cursor has passed the refill threshold;
 * if so, it drops the consumed chars and reloads the window, leaving the Reader at the window's
 * start. Read methods consume a run of chars and return it as a String, reusing short runs from a
 * per-instance pool. Peek and match methods inspect without consuming, and mark/reset rewind only
 * within one window.
 */
package app.messenger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Locale;

import org.jsoup.UncheckedIOException;
import org.jsoup.helper.Validate;

public final class TextScanner {

    private final Reader reader;
    private final char[] buffer;
    private final String[] stringPool = new String[512];
    private int pos;
    private int bufferLimit;
    /**
     * Window index saved by mark. A value of -1 means there is no valid mark, and every successful
     * refill sets it back to -1.
     */
    private int markPosition = -1;
    /**
     * Cursor index at or beyond which fill reloads the window. It starts at 0, so the
     * constructor's first fill always reads.
     */
    private int refillThreshold;
    /**
     * Count of chars discarded by earlier refills; adding pos gives the absolute stream position.
     */
    private int streamOffset;

    public TextScanner(String input) {
        // The window is sized to the input length, capped at 32768, so short strings get a small
        // buffer.
        this(new StringReader(input), input.length());
    }

    public TextScanner(Reader reader) {
        this(reader, 32768); // default buffer size
    }

    public TextScanner(Reader reader, int bufferSize) {
        Validate.notNull(reader);
        Validate.isTrue(reader.markSupported());
        this.reader = reader;
        this.buffer = new char[bufferSize <= 32768 ? bufferSize : 32768];
        fill();
        // Rejects input whose first window holds ten or more NUL chars.
        if (isBinary()) {
            throw new UncheckedIOException("Input is binary and unsupported");
        }
    }

    private void fill() {
        int p = pos;

        // Refills only once the cursor reaches the threshold. For a full 32768-char window the
        // threshold is 24576, so at least 8192 chars stay visible ahead of pos before a reload.
        if (p < refillThreshold) {
            return;
        }

        // The previous reset left the Reader at the start of the current window, so skipping p
        // chars lands exactly on the cursor. Example: with pos 25000 the Reader skips 25000,
        // streamOffset grows by 25000 and pos returns to 0.
        try {
            // skip all data before the current position because
            // consumed data can be discarded.
            reader.skip(p);

            // Then, fill the buffer with new data without advancing the reader.
            reader.mark(32768);
            int count = reader.read(buffer);
            reader.reset();
            // At end of stream read returns -1 and the window, cursor and mark are kept unchanged,
            // so callers still see the remaining buffered chars or exhaustion.
            if (count != -1) {
                this.bufferLimit = count;
                streamOffset += p;
                this.pos = 0;
                this.markPosition = -1;
                this.refillThreshold = bufferLimit <= 24576 ? bufferLimit : 24576;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean isBufferExhausted() {
        return pos >= bufferLimit;
    }

    char readChar() {
        fill();
        // Past the end this yields the char value 0xFFFF and still advances pos, so a following
        // unread restores the cursor.
        char ch = isBufferExhausted() ? (char) -1 : buffer[pos];
        pos++;
        return ch;
    }

    String readDigits() {
        fill();
        int p = pos;
        // Consumes ASCII digits only. A run that reaches the window end stops there without
        // refilling.
        while (pos < bufferLimit && buffer[pos] >= '0' && buffer[pos] <= '9') {
            pos++;
        }
        return intern(buffer, stringPool, p, pos - p);
    }

    String readName() {
        fill();
        int afterName = pos;
        char ch;
        // A name ends at NUL, space, slash, either angle bracket, tab, LF, FF or CR. An empty run
        // returns the empty string.
        while (afterName < bufferLimit
                && (ch = buffer[afterName]) != 0
                && ch != ' '
                && ch != '/'
                && ch != '<'
                && ch != '>'
                && ch != '\t'
                && ch != '\n'
                && ch != '\f'
                && ch != '\r') {
            afterName++;
        }
        String result = afterName > pos
                ? intern(buffer, stringPool, pos, afterName - pos)
                : "";
        pos = afterName;
        return result;
    }

    void unread() {
        // Only steps back within the current window. At index 0, such as right after a refill, it
        // throws.
        if (pos >= 1) {
            pos--;
        } else {
            throw new UncheckedIOException(new IOException("No buffer left to unconsume"));
        }
    }

    String readHex() {
        fill();
        int startIndex = pos;
        char ch;
        while (pos < bufferLimit && (((ch = buffer[pos]) >= '0' && ch <= '9') ||
                (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f'))) {
            pos++;
        }
        String result = intern(buffer, stringPool, startIndex, pos - startIndex);
        return result;
    }

    String readIdentifier() {
        fill();
        int begin = pos;
        while (pos < bufferLimit) {
            char c = buffer[pos];
            // Letters come first (ASCII or any Unicode letter), then trailing ASCII digits, so
            // ab12c yields ab12 and 12ab yields 12.
            boolean ch1 = ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'));
            boolean ch2 = Character.isLetter(c);
            if (!(ch1 || ch2)) {
                break;
            }
            pos++;
        }
        while (!isBufferExhausted()) {
            char ch = buffer[pos];
            boolean deg = ch >= '0' && ch <= '9';
            if (!deg) {
                break;
            }
            pos++;
        }
        return intern(buffer, stringPool, begin, pos - begin);
    }

    /**
     * Scans up to NUL, ampersand or less-than using only the chars already buffered, since no fill
     * is made first.
     */
    String readText() {
        int afterName = pos;
        char ch;
        char[] local = buffer;
        int limit = bufferLimit;
        while (afterName < limit
                && (ch = local[afterName]) != 0
                && ch != '&'
                && ch != '<') {
            afterName++;
        }
        String result = afterName > pos
                ? intern(buffer, stringPool, pos, afterName - pos)
                : "";
        pos = afterName;
        return result;
    }

    /**
     * Returns the remainder of the current window only, not of the whole stream, and moves pos to
     * the window end.
     */
    String readRest() {
        fill();
        char[] local = buffer;
        String[] pool = stringPool;
        int start = pos;
        int count = bufferLimit - pos;
        String result = intern(local, pool, start, count);
        pos = bufferLimit;
        return result;
    }

    String readLetters() {
        fill();
        int p = pos;
        char ch;
        while (pos < bufferLimit &&
                ((ch = buffer[pos]) >= 'A' && ch <= 'Z' || (ch >= 'a' && ch <= 'z')
                        || Character.isLetter(ch))) {
            pos++;
        }
        String result = intern(buffer, stringPool, p, pos - p);
        return result;
    }

    boolean startsWith(String token) {
        fill();
        int len = token.length();
        // A token longer than the chars left in the window counts as no match, even if the stream
        // continues.
        if (len > bufferLimit - pos) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (token.charAt(i) != buffer[pos + i]) {
                return false;
            }
        }
        return true;
    }

    boolean startsWithIgnoreCase(String text) {
        fill();
        int len = text.length();
        if (len > bufferLimit - pos) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            char ch = Character.toUpperCase(text.charAt(i));
            char cb = Character.toUpperCase(buffer[pos + i]);
            if (ch != cb) {
                return false;
            }
        }
        return true;
    }

    public boolean isEof() {
        fill();
        return pos >= bufferLimit;
    }

    int indexOfChar(char target) {
        fill();
        // The result is the distance from pos, or -1 when the char is not in the window.
        for (int i = pos; i < bufferLimit; i++) {
            if (target == buffer[i]) {
                int index = i - pos;
                return index;
            }
        }
        return -1;
    }

    int indexOfSequence(CharSequence target) {
        fill();
        // The target must be non-empty, since its first char is read unconditionally.
        char fc = target.charAt(0);
        for (int idx = pos; idx < bufferLimit; idx++) {
            if (fc != buffer[idx]) {
                do {
                    idx++;
                } while (idx < bufferLimit && fc != (buffer[idx]));
                if (idx == bufferLimit) {
                    break;
                }
            }
            // Once the first char matches at idx, the remaining target chars are compared from
            // idx+1. Example: window a<!--x, pos 0, target <!-- gives idx 1, end 5, a full match
            // and a return of 1.
            int i = idx + 1;
            int end = i + target.length() - 1;
            if (idx >= bufferLimit || end > bufferLimit) {
                break;
            }
            for (int j = 1; i < end && target.charAt(j) == buffer[i]; i++, j++) {
            }
            if (i == end) {
                int index = idx - pos;
                return index;
            }
        }
        return -1;
    }

    public int getPosition() {
        // Absolute offset in the stream, counting the chars dropped by earlier refills.
        return streamOffset + pos;
    }

    boolean nextIsChar(char ch) {
        return !isEof() && buffer[pos] == ch;
    }

    boolean nextIsLetter() {
        if (isEof()) {
            return false;
        }
        final char chr = buffer[pos];
        boolean result = chr >= 'A' && chr <= 'Z' ||
                chr >= 'a' && chr <= 'z'
                || Character.isLetter(chr);
        return result;
    }

    boolean nextIsOneOf(char... matches) {
        if (isEof()) {
            return false;
        }
        fill();
        char ch = buffer[pos];
        for (char b : matches) {
            if (b == ch) {
                return true;
            }
        }
        return false;
    }

    boolean nextIsDigit() {
        if (isEof()) {
            return false;
        }
        final char chr = buffer[pos];
        boolean result = chr >= '0' && chr <= '9';
        return result;
    }

    String readUntilString(String target) {
        // When found, returns the text before the target and leaves pos on the target's first
        // char; otherwise consumes the rest of the window.
        int i = indexOfSequence(target);
        if (i != -1) {
            String result = intern(buffer, stringPool, pos, i);
            pos += i;
            return result;
        }
        return readRest();
    }

    boolean containsIgnoreCase(String text) {
        // Only the all-lowercase and all-uppercase forms are searched, so a mixed-case occurrence
        // such as Script does not match script.
        final String lc = text.toLowerCase(Locale.ENGLISH);
        final String uc = text.toUpperCase(Locale.ENGLISH);
        boolean match = indexOfSequence(lc) > -1
                || indexOfSequence(uc) > -1;
        return match;
    }

    public String readUntilAny(char... match) {
        fill();
        int afterName = pos;
        char[] local = buffer;
        char[] others = match;
        int limit = bufferLimit;
        int length = others.length;
        // Stops at the first char equal to any in match and leaves pos on it. With no stop char in
        // the window, it consumes up to the window end.
        outerLoop:
        while (afterName < limit) {
            for (int i = 0; i < length; i++) {
                if (local[afterName] == others[i]) {
                    break outerLoop;
                }
            }
            afterName++;
        }
        int count = afterName - pos;
        String result = count > 0 ? intern(buffer, stringPool, pos, count) : "";
        pos = afterName;
        return result;
    }

    String readUntilAnySorted(char... match) {
        fill();
        int afterName = pos;
        char[] local = buffer;
        char[] others = match;
        int limit = bufferLimit;
        while (afterName < limit) {
            // binarySearch requires match to be sorted in ascending order.
            int i = Arrays.binarySearch(others, local[afterName]);
            if (i >= 0) {
                break;
            }
            afterName++;
        }
        int count = afterName - pos;
        String result = afterName > pos ? intern(buffer, stringPool, pos, count) : "";
        pos = afterName;
        return result;
    }

    public String readUntilChar(char until) {
        int i = indexOfChar(until);
        if (i != -1) {
            String result = intern(buffer, stringPool, pos, i);
            pos += i;
            return result;
        }
        return readRest();
    }

    public char peek() {
        fill();
        return isBufferExhausted() ? (char) -1 : buffer[pos];
    }

    /**
     * Advances without a fill or a bounds check.
     */
    public void skip() {
        pos++;
    }

    boolean nextIsOneOfSorted(char[] matches) {
        fill();
        // As with readUntilAnySorted, matches must be in ascending order.
        boolean result = !isEof() && Arrays.binarySearch(matches, buffer[pos]) >= 0;
        return result;
    }

    boolean skipIgnoreCase(String text) {
        boolean match = startsWithIgnoreCase(text);
        if (match) {
            pos += text.length();
        }
        return match;
    }

    boolean skipIfMatches(String token) {
        fill();
        if (startsWith(token)) {
            pos += token.length();
            return true;
        } else {
            return false;
        }
    }

    void mark() {
        // Zeroing the threshold forces fill to reload, so the mark lands in a fresh window with
        // the most room ahead. At end of stream the old window is kept instead.
        refillThreshold = 0;
        fill();
        markPosition = pos;
    }

    void reset() {
        // The mark is lost once any later fill reloads the window; after that, reset throws.
        if (markPosition != -1) {
            pos = markPosition;
        } else {
            throw new UncheckedIOException(new IOException("Mark invalid"));
        }
    }

    @Override
    public String toString() {
        // Shows the unread part of the current window without refilling.
        return new String(buffer, pos, bufferLimit - pos);
    }

    private static String intern(char[] buffer, String[] stringPool, int offset, int count) {
        // Only intern short strings
        if (count > 12) {
            return new String(buffer, offset, count);
        } else if (count < 1) {
            return "";
        }

        // Uses the same polynomial as String.hashCode. Masking with 511 picks one of the 512
        // slots; for example, ab hashes to 3105 and lands in slot 33.
        int hash = 0;
        for (int i = 0, pos = offset; i < count; i++, pos++) {
            hash = 31 * hash + buffer[pos];
        }

        // pool size must be a power of two for this mask to work
        int index = hash & (stringPool.length - 1);
        String interned = stringPool[index];

        // Each slot keeps one string, and a mismatching text replaces it. Results are therefore
        // equal in content but not always the same instance.
        if (interned == null) {
            interned = new String(buffer, offset, count);
            stringPool[index] = interned;
        } else if (!regionEquals(buffer, offset, count, interned)) {
            interned = new String(buffer, offset, count);
            stringPool[index] = interned;
        }

        return interned;
    }

    static boolean regionEquals(final char[] buffer, int offset, int count, final String region) {
        if (count != region.length()) {
            return false;
        }
        // Check each char for equality
        int thisPosition = offset;
        for (int i = 0; i < count; i++) {
            if (buffer[thisPosition++] != region.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts NULs from the cursor to the window end and reports binary at the tenth.
     */
    boolean isBinary() {
        int nulls = 0;
        for (int i = pos; i < bufferLimit; i++) {
            if (buffer[i] == 0) {
                nulls++;
            }
            if (nulls >= 10) {
                return true;
            }
        }
        return false;
    }

}
