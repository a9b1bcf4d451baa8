/*
 * Holds one page of the whisper list response: a success flag, paging attributes, a big-data flag,
 * a benchmark string list and the chat room rows.
 */
package com.miraria.globalmessenger.model.whisper_bootstrap;

import java.util.List;

/**
 * <pre>
 * response model of the whisper list
 * </pre>
 */
public class WhisperListModel {

    private boolean success;
    private AttrEntity attr;
    private boolean bigdata_enabled;
    private List<String> benchmark;
    private List<WhisperItem> rows;

    public boolean getSuccess() {
        return success;
    }

    public AttrEntity getAttr() {
        return attr;
    }

    public boolean getBigdata_enabled() {
        return bigdata_enabled;
    }

    public List<String> getBenchmark() {
        return benchmark;
    }

    public List<WhisperItem> getRows() {
        return rows;
    }

    public boolean hasRemain() {
        // More pages remain only when attr is present and page is below maxPage, so page 2 of 3
        // gives true and page 3 of 3 gives false; a missing attr stops paging.
        return !(attr == null || attr.getPage() >= attr.getMaxPage());
    }

    public boolean isExpiredSession(){
        // A false success flag is treated as an expired session.
        return !getSuccess();
    }

    public boolean isEmpty(){
        return rows == null || rows.size() == 0;
    }

    public static class AttrEntity {

        private int unread;
        private int page;
        private int total;
        private int maxPage;



        public int getMaxPage() {
            return maxPage;
        }

        public int getPage() {
            return page;
        }

        public int getTotal() {
            return total;
        }

        public int getUnread() {
            return unread;
        }
    }
}
