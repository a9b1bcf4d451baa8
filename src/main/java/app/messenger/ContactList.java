/*
 * Mutable holder for a listing with title, author name, URL, path, item count, total byte size and
 * a vector of Item entries, plus the login reply's key, username and SIP values. Values are stored
 * by reference with no validation, so getItems hands back the same Vector passed to setItems, and
 * changes made through either reference are shared.
 */
package app.messenger;

import java.util.Vector;

public class ContactList extends BaseItem {
    private String title;
    private String author;
    private String url;
    /**
     * Stored on its own; nothing keeps it in step with the size of items.
     */
    private int count;
    private String path;
    private long totalBytes;
    /**
     * Null until setItems is called; no empty vector is created by default.
     */
    private Vector<Item> items;
    /** The login reply's USERKEY, USERNAME and MYSIP attributes. */
    private String key;
    private String username;
    private String sip;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSip() {
        return sip;
    }

    public void setSip(String sip) {
        this.sip = sip;
    }

    public int getCount() {
        return count;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public Vector<Item> getItems() {
        return items;
    }

    public String getAuthor() {
        return title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAuthorName() {
        return author;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescription(String description) {
    }

    public void setItems(Vector<Item> items) {
        this.items = items;
    }

    public void setSummary(String summary) {
    }

    /**
     * One entry of the items vector; its fields are package-private, so code in this package can
     * read them without the getters.
     */
    public static class Item {
        String label;
        /**
         * Stored as given; nothing ties it to the entry's position in the vector.
         */
        int index;
        int size;

        public void setIndex(int index) {
            this.index = index;
        }

        public String getLabel() {
            return label;
        }

        public int getIndex() {
            return index;
        }

        public int getSize() {
            return size;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }
}
