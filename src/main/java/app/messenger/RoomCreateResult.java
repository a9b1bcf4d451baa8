/*
 * Holds a timestamp, a label and a value as BaseItem data, read and written through unchecked
 * accessors. The timestamp is 0 and both strings are null until set.
 */
package app.messenger;

public class RoomCreateResult extends BaseItem {
    private long timestamp;
    private String label;
    private String value;

    public RoomCreateResult() {
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
