/*
 * Holds one page of fast-history detail rows together with a success flag, a message and a total
 * count, and merges other pages into its own row list. setList prepends or appends another model's
 * rows depending on its two flags, so pages can be joined in either direction, while clear empties
 * the list in place. Session state is judged from success and msg together.
 */
package com.miraria.globalmessenger.model.fasthistory;

import android.text.TextUtils;

import java.util.List;
import java.util.Vector;

public class FastHistoryDetailModel {

    private AttrBean attr;
    private boolean success;
    private String msg;
    /**
     * Starts as an empty Vector so the merge paths in setList can add rows without first creating
     * a list; setRows or setList can still replace it with another list or with null.
     */
    private List<FastHistoryDetailItem> rows = new Vector<>();

    public void clear() {
        if (rows != null)
            rows.clear();
    }

    public AttrBean getAttr() {
        return attr;
    }

    public String getMsg() {

        return msg;
    }

    public List<FastHistoryDetailItem> getRows() {
        return rows;
    }

    public boolean isEmpty() {
        return rows == null || rows.size() == 0;
    }

    public boolean isExpiredSession() {
        // True when the call failed or when any non-empty msg came back, so a message arriving
        // with success set still counts as expired.
        return !isSuccess() || !TextUtils.isEmpty(msg);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setAttr(AttrBean attr) {
        this.attr = attr;
    }

    /**
     * @param isMessageBySender = true : old messages (prepended), false: new messages (appended)
     */
    public void setList(FastHistoryDetailModel model, boolean addNew, boolean isMessageBySender) {
        if (addNew) {
            if (isMessageBySender) {
                if (rows != null) {
                    if (model != null) {
                        // Inserting at index 0 puts the incoming page ahead of the rows already
                        // held, e.g. held [c, d] plus incoming [a, b] gives [a, b, c, d].
                        rows.addAll(0, model.rows);
                    }
                } else {
                    // With no list yet, the other model's list is taken by reference, so later
                    // merges into this model also change that model's rows.
                    rows = model.rows;
                }
            } else {
                if (rows != null) {
                    if (model != null) {
                        rows.addAll(model.rows);
                    }
                } else {
                    rows = model.rows;
                }

            }
        } else {
            // Without addNew the held rows are dropped and replaced by the other model's list
            // itself.
            rows = model.rows;
        }
    }

    public void setRows(List<FastHistoryDetailItem> rows) {
        this.rows = rows;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public static class AttrBean {

        private int total;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}
