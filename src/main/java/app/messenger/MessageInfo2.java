/*
 * Data holder on BaseItem for a message entry's title, subtitle, summary, timestamp, tags and
 * local media path. The getters return exactly what the setters stored.
 */
package app.messenger;

import java.util.Vector;

public class MessageInfo2 extends BaseItem {
    private Vector<String> tags;
    private String title, subtitle;
    private long timestamp;
    private String summary;

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSummary(String message) {
        this.summary = message;
    }

    public String getSummary() {
        return summary;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public Vector<String> getTags() {
        return tags;
    }

    /**
     * Keeps the caller's vector itself, so later changes the caller makes to it appear through
     * getTags().
     */
    public void setTags(Vector<String> v) {
        tags = v;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    // local media path; a plain text MSG carries none
    private String mediaPath;

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }
}
