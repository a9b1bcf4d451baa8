/*
 * Holds a numeric index, a code string and a display label, all set once in the constructor and
 * read through getters.
 */
package app.messenger;

public class IndexedLabel {
    private int index;
    private String code;
    private String label;

    public IndexedLabel(int index, String code, String label) {
        this.index = index;
        this.code = code;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public String getCode() {
        return code;
    }
}
