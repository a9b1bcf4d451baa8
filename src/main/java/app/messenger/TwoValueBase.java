/*
 * Holds two immutable strings behind getters. TwoValueImpl is a concrete subclass that passes its
 * text and photo URI straight through, so getFirstValue returns the text and getSecondValue
 * returns the photo URI.
 */
package app.messenger;

public abstract class TwoValueBase {
    private final String firstValue;
    private final String secondValue;

    public static class TwoValueImpl extends TwoValueBase {
        public TwoValueImpl(String text, String photoUri) {
            super(text, photoUri);
        }
    }

    public TwoValueBase(String first, String second) {
        this.firstValue = first;
        this.secondValue= second;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

}
