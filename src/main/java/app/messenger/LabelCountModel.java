/*
 * Holds a label with an integer count, as a list item built on BaseItem.
 */
package app.messenger;

public class LabelCountModel extends BaseItem {
    private String label;
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
