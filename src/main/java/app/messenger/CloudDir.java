/*
 * Plain holder of one folder's listing values; its public fields are filled directly.
 */
package app.messenger;

/** A folder entry (DIR) of a cloud disk listing. */
public class CloudDir {
    public String name;
    public String time;
    public String size;
    public String key;
    public String kind;
    public String privilege;
    public int sync;
}
