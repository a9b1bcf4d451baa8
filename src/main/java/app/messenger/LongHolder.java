/*
 * Adds one long timestamp field to BaseItem, set and read without checks.
 */
package app.messenger;

public class LongHolder extends BaseItem {
    private long timestamp;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
