/*
 * Holds tabular data as raw header and row Vectors plus count and total integers. The setters keep
 * the references they are given, so later changes to those Vectors show through.
 */
package app.messenger;

import java.util.Vector;

public class VectorHolder extends BaseItem {

    private int count;
    private int total;
    private Vector headers, rows;

    public Vector getRows() {
        return rows;
    }

    public int getTotal() {
        return total;
    }

    public void setRows(Vector rows) {
        this.rows = rows;
    }

    public Vector getHeaders() {
        return headers;
    }

    public void setHeaders(Vector headers) {
        this.headers = headers;
    }

    public int getCount() {
        return count;
    }

    public void setTotal(int total) {
        this.total = total;

    }

    public void setCount(int count) {
        this.count = count;
    }
}
