/*
 * Wraps one page of the fast-history room list with a success flag, a message and a total count.
 * isEmpty and hasRemain report whether the page held rows, and isExpiredSession folds success and
 * msg into one check.
 */
package com.miraria.globalmessenger.model.fasthistory;

import android.text.TextUtils;

import java.util.List;

public class FastHistoryListModel {

    private AttrBean attr;
    private boolean success;
    private String msg;
    private List<FastHistoryItem> rows;

    public AttrBean getAttr() {
        return attr;
    }

    public List<FastHistoryItem> getRows() {
        return rows;
    }

    public boolean hasRemain() {
        // Any non-empty page counts as having more to fetch; only an empty or null row list ends
        // paging.
        return !isEmpty();
    }

    public boolean isEmpty() {
        return rows == null || rows.size() == 0;
    }

    public boolean isExpiredSession() {
        // Any non-empty msg counts as expired, even when success is true.
        return !isSuccess() || !TextUtils.isEmpty(msg);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setAttr(AttrBean attr) {
        this.attr = attr;
    }

    public void setRows(List<FastHistoryItem> rows) {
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
