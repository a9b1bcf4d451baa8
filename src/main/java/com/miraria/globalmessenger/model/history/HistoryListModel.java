/*
 * Wraps one page of the history-list response: its rows, a total count, benchmark strings, a
 * version string and a time cost. hasRemain treats any non-empty page as a sign that more pages
 * may follow.
 */
package com.miraria.globalmessenger.model.history;

import android.text.TextUtils;

import java.util.List;

public class HistoryListModel {

    private String ver;
    private String msg;
    private double time_cost;
    private AttrEntity attr;
    private boolean success;
    private List<HistoryItem> rows;
    private List<String> benchmark;

    public AttrEntity getAttr() {
        return attr;
    }

    public List<String> getBenchmark() {
        return benchmark;
    }

    public String getMsg() {
        return msg;
    }

    public List<HistoryItem> getRows() {
        return rows;
    }

    public double getTime_cost() {
        return time_cost;
    }

    public String getVer() {
        return ver;
    }

    public boolean hasRemain() {
        // Paging continues until a page comes back with an empty or null row list.
        return !isEmpty();
    }

    public boolean isEmpty() {
        return rows == null || rows.size() == 0;
    }

    public boolean isExpiredSession() {
        // With success true, only an empty msg or exactly "SUCCESS" is accepted; any other text
        // marks the session expired.
        return !isSuccess() || (!TextUtils.isEmpty(msg) && !msg.equals("SUCCESS"));
    }

    public boolean isSuccess() {
        return success;
    }

    public static class AttrEntity {

        private int total;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}
