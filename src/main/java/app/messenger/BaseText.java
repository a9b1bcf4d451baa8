/*
 * A plain mutable holder that pairs a key with its text; both fields are public and may be null.
 */
package app.messenger;

/**
 * A keyed piece of text, such as an attached file's key and its name.
 */
public class BaseText {
    public String key;
    public String text;

    public BaseText() {
    }

    public BaseText(String key, String text) {
        this.key = key;
        this.text = text;
    }
}
