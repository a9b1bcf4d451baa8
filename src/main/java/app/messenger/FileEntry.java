/*
 * An immutable pair of a term's text and its start offset in the title. Two entries are equal only
 * when both the offset and the text match, and a null text equals only another null text.
 */
package app.messenger;

/**
 * One term of a listing's title: its text and where it starts in the title.
 */
public final class FileEntry {
    public final int offset;
    public final String value;

    public FileEntry(int offset, String value) {
        this.offset = offset;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileEntry)) return false;
        FileEntry that = (FileEntry) o;
        return offset == that.offset && (value != null ? value.equals(that.value) : that.value == null);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null value adds 0, so an entry at offset 3 with no text hashes to
        // 93.
        return 31 * offset + (value != null ? value.hashCode() : 0);
    }
}
