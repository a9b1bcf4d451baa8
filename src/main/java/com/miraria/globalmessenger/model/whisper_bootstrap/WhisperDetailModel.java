/*
 * Holds one page of a whisper conversation response: a success flag, the sender entity, the page
 * number, a benchmark string list and the message rows. A false success flag is read as an expired
 * session.
 */
package com.miraria.globalmessenger.model.whisper_bootstrap;

import java.util.List;

/**
 * <pre>
 * response model of a whisper conversation page
 * </pre>
 */
public class WhisperDetailModel {

    private boolean success;
    private FromEntity from;
    private int page;
    private List<String> benchmark;
    private List<WhisperDetailItem> rows;

    public boolean getSuccess() {
        return success;
    }

    public FromEntity getFrom() {
        return from;
    }

    public int getPage() {
        return page;
    }

    public List<String> getBenchmark() {
        return benchmark;
    }

    public List<WhisperDetailItem> getRows(){
        return rows;
    }

    public boolean hasRemain(){
        // Has no page limit: loading continues as long as a page returns rows and stops at the
        // first page that returns none.
        return !isEmpty();
    }

    public boolean isExpiredSession(){
        return !getSuccess();
    }

    public boolean isEmpty(){
        return rows == null || rows.size() == 0;
    }

    public static class FromEntity {

        private String no;
        private String cn;
        private String name;
        private String id;

        public String getNo() {
            return no;
        }

        public String getCn() {
            return cn;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }
    }
}
