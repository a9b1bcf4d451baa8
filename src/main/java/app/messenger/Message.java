/*
 * BaseItem carrying a long timestamp and a text string, both freely mutable with no validation.
 */
package app.messenger;

public class Message extends BaseItem {

    private long timestamp;
    private String text;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
