/*
 * Groups the full detail of one post: its BoardInfo, its attachment and comment lists, and
 * separate counts for each. The counts are stored as set and are never derived from or checked
 * against the list sizes, so changing one does not change the other. No constructor creates the
 * lists, so they stay null until their setters run.
 */
package com.miraria.globalmessenger.client.groupware.board.model;

import java.util.List;

public class BoardDetailResponse {
    private int attachmentCount;
    private int commentCount;
    private List<BoardAttachment> boardAttachments;
    private List<BoardComment> boardComments;
    private BoardInfo boardInfo;

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public List<BoardAttachment> getBoardAttachments() {
        return boardAttachments;
    }

    public List<BoardComment> getBoardComments() {
        return boardComments;
    }

    public BoardInfo getBoardInfo() {
        return boardInfo;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setAttachmentCount(int attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    public void setBoardAttachments(List<BoardAttachment> boardAttachments) {
        this.boardAttachments = boardAttachments;
    }

    public void setBoardComments(List<BoardComment> boardComments) {
        this.boardComments = boardComments;
    }

    public void setBoardInfo(BoardInfo boardInfo) {
        this.boardInfo = boardInfo;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
