/*
 * Works around an IndexOutOfBoundsException thrown while measuring spanned text. onMeasure tries
 * the normal measure first. When that fails on spanned text, it copies the text and puts a space
 * before and after one span at a time until a measure succeeds. It then takes those spaces out one
 * by one, keeping each removal only if measuring still works. When no space helps, or the text has
 * no spans, it measures the plain string without spans. Every try goes through setText, so the
 * view keeps the adjusted text.
 */
package app.messenger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpanSpacingTextView extends TextView {

    /**
     * Records which spans got a leading or trailing space, so removeSpaces knows which spaces to
     * try taking out.
     */
    private static class SpaceResult {
        public final boolean success;
        public final List<Object> endSpans;
        public final List<Object> startSpans;

        private SpaceResult(boolean z, List<Object> list, List<Object> list2) {
            this.success = z;
            this.startSpans = list;
            this.endSpans = list2;
        }

        public static SpaceResult create(List<Object> list, List<Object> list2) {
            return new SpaceResult(true, list, list2);
        }

        public static SpaceResult none() {
            return new SpaceResult(false, null, null);
        }
    }

    public SpanSpacingTextView(Context context) {
        super(context);
    }

    public SpanSpacingTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SpanSpacingTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    // Inserts spaces around the spans one by one until the text measures without error.
    private SpaceResult insertSpaces(SpannableStringBuilder spannableStringBuilder, int i, int i2) {
        int measured;
        List<Object> endList;
        List<Object> startList;
        int length = spannableStringBuilder.length();
        // Spans are handled in the order getSpans returns them, and the search stops at the first
        // span whose spaces make measuring succeed.
        Object[] spans = spannableStringBuilder.getSpans(0, length, Object.class);
        List<Object> startSpans = new ArrayList<>(spans.length);
        List<Object> endSpans = new ArrayList<>(spans.length);
        int spanCount = spans.length;
        int notMeasured = 0;
        int index = 0;
        while (true) {
            if (index >= spanCount) {
                measured = notMeasured;
                startList = startSpans;
                endList = endSpans;
                break;
            }
            Object obj = spans[index];
            int spanStart = spannableStringBuilder.getSpanStart(obj);
            boolean isNotSpaceAt = isNotSpaceAt(spannableStringBuilder, spanStart - 1);
            if (isNotSpaceAt) {
                spannableStringBuilder.insert(spanStart, " ");
                startSpans.add(obj);
            }
            // Read after the first insert, because that insert can move the span's end.
            int spanEnd = spannableStringBuilder.getSpanEnd(obj);
            if (isNotSpaceAt(spannableStringBuilder, spanEnd)) {
                spannableStringBuilder.insert(spanEnd, " ");
                endSpans.add(obj);
            }
            try {
                measureText(spannableStringBuilder, i, i2);
                measured = 1;
                endList = endSpans;
                startList = startSpans;
                break;
            } catch (IndexOutOfBoundsException e) {
                index++;
            }
        }
        // A result with success false means every span was padded and measuring still failed.
        return measured != 0 ? SpaceResult.create(startList, endList) : SpaceResult.none();
    }

    private boolean isNotSpaceAt(CharSequence charSequence, int i) {
        // Positions outside the text count as non-space: for "ab", index -1 and index 2 both give
        // true, so spans at the edges of the text still get padded.
        return i < 0 || i >= charSequence.length() || charSequence.charAt(i) != ' ';
    }

    @SuppressLint({"WrongCall"})
    private void measureText(CharSequence charSequence, int i, int i2) {
        setText(charSequence);
        // Calls the parent's onMeasure directly, so a failure here is thrown back to the caller
        // instead of entering this class's fallback again.
        super.onMeasure(i, i2);
    }

    private void measureAdjusted(int i, int i2) {
        CharSequence text = getText();
        if (text instanceof Spanned) {
            measureWithSpaces(new SpannableStringBuilder(text), i, i2);
        } else {
            measureCurrentText(i, i2);
        }
    }

    private void measureCurrentText(int i, int i2) {
        // toString drops all spans, so this measure lays out plain text.
        measureText(getText().toString(), i, i2);
    }

    @SuppressLint({"WrongCall"})
    private void removeSpaces(int i, int i2, SpannableStringBuilder spannableStringBuilder, SpaceResult spaceResult) {
        boolean remeasure;
        // Trailing spaces are removed first; a removal that breaks measuring is undone by putting
        // the space back.
        for (Object obj : spaceResult.endSpans) {
            int spanEnd = spannableStringBuilder.getSpanEnd(obj);
            spannableStringBuilder.delete(spanEnd, spanEnd + 1);
            try {
                measureText(spannableStringBuilder, i, i2);
            } catch (IndexOutOfBoundsException e) {
                spannableStringBuilder.insert(spanEnd, " ");
            }
        }
        Iterator<Object> it = spaceResult.startSpans.iterator();
        boolean needsMeasure = true;
        while (true) {
            if (!it.hasNext()) {
                remeasure = needsMeasure;
                break;
            }
            // The leading space sits just before the span start.
            int spanStart = spannableStringBuilder.getSpanStart(it.next()) - 1;
            spannableStringBuilder.delete(spanStart, spanStart + 1);
            try {
                measureText(spannableStringBuilder, i, i2);
                needsMeasure = false;
            } catch (IndexOutOfBoundsException e2) {
                spannableStringBuilder.insert(spanStart, " ");
                needsMeasure = true;
            }
        }
        // Set only when no leading space was tried, or when the last try failed and was undone, so
        // the text as it now stands has not been measured yet.
        if (remeasure) {
            setText(spannableStringBuilder);
            super.onMeasure(i, i2);
        }
    }

    private void measureWithSpaces(SpannableStringBuilder spannableStringBuilder, int i, int i2) {
        System.currentTimeMillis();
        SpaceResult result = insertSpaces(spannableStringBuilder, i, i2);
        // Spaces are removed only after a padded measure has worked; otherwise the spans are
        // dropped altogether.
        if (result.success) {
            removeSpaces(i, i2, spannableStringBuilder, result);
        } else {
            measureCurrentText(i, i2);
        }
    }

    // Falls back to measuring with extra spaces around spans when the layout fails.
    @Override
    protected void onMeasure(int i, int i2) {
        try {
            super.onMeasure(i, i2);
        } catch (IndexOutOfBoundsException e) {
            measureAdjusted(i, i2);
        }
    }
}
