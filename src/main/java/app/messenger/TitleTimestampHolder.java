/*
 * Holds a title, subtitle and timestamp as a BaseItem; the timestamp setter takes the creation
 * date value as given.
 */
package app.messenger;

public class TitleTimestampHolder extends BaseItem {
    private String subtitle;
    private long timestamp;
    private String title;

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTitle(String title2) {
        this.title = title2;
    }

    public void setSubtitle(String subtitle2) {
        this.subtitle = subtitle2;
    }

    public void setTimestamp(long date_created) {
        this.timestamp = date_created;
    }
}
