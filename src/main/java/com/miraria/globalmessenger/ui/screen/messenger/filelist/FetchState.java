/*
 * Holds a paging cursor: reset sets page to -1 and timestamp to 0, and hasMore stays true for -1
 * or any positive page stored by update.
 */
package com.miraria.globalmessenger.ui.screen.messenger.filelist;

public class FetchState {
    private long timestamp;
    private int page;

    public FetchState() {
        reset();
    }

    public boolean hasMore() {
        return page > 0 || page == -1;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void reset() {
        page = -1;
        timestamp = 0;
    }

    public void update(long timestamp, int page) {
        this.timestamp = timestamp;
        this.page = page;
    }
}
