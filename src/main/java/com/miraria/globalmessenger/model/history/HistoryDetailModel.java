/*
 * Wraps a history-detail response: the message rows, a total count, a list of benchmark strings,
 * and the success flag with its message. Unlike the list models, it never reports further pages.
 */
package com.miraria.globalmessenger.model.history;

import android.text.TextUtils;

import java.util.List;

public class HistoryDetailModel {

    private AttrEntity attr;
    private boolean success;
    private String msg;
    private List<HistoryDetailItem> rows;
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

    public List<HistoryDetailItem> getRows() {
        return rows;
    }

    public boolean isEmpty() {
        return rows == null || rows.size() == 0;
    }

    public boolean isExpiredSession() {
        // A msg of exactly "SUCCESS" is accepted, and so is an empty one; any other msg, or
        // success false, marks the session expired.
        return !isSuccess() || (!TextUtils.isEmpty(msg) && !msg.equals("SUCCESS"));
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasRemain() {
        // Always false, so this detail response is handled as a single page.
        return false;
    }

    public static class AttrEntity {

        private int total;

        public int getTotal() {
            return total;
        }
    }
}
