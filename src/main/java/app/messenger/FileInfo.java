/*
 * Plain data holder for a file's name, label, path, hash, MIME type, modification time and size,
 * each written and read through a matching setter and getter.
 */
package app.messenger;

public class FileInfo extends BaseItem {

	private String name;
	private String label;
	private String path;
	private String hash;
	private String mimeType;
	/**
	 * modified and size stay 0 until set, and the string fields stay null.
	 */
	private long modified;
	private long size;

    public void setName(String name) {
        this.name = name;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getModified() {
        return modified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * The version and comment setters accept a value but keep nothing, so no getter can return
     * either one.
     */
    public void setVersion(int versionNo) { }

    public void setComment(String comment) { }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
