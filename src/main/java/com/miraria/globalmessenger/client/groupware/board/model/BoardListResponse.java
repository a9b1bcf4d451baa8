/*
 * Holds one page of board items together with a count and a minTime string, each stored exactly as
 * set. The list stays null until setBoardList runs, and the count is never checked against the
 * list's size.
 */
package com.miraria.globalmessenger.client.groupware.board.model;

import java.util.List;

public class BoardListResponse {
    private int count;
    private String minTime;
    private List<BoardItem> boardList;

    public List<BoardItem> getBoardList() {
        return boardList;
    }

    public int getCount() {
        return count;
    }

    public String getMinTime() {
        return minTime;
    }

    public void setBoardList(List<BoardItem> boardList) {
        this.boardList = boardList;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMinTime(String minTime) {
        this.minTime = minTime;
    }
}
