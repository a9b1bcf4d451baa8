/*
 * A BaseItem that adds a title and a subtitle, both plain strings set and read through accessors
 * and null until set.
 */
package app.messenger;

public class TitledItem extends BaseItem {
    private String title;
    private String subtitle;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
