/*
 * Holds a board key, a registration time and a result code, and reads success from the code.
 */
package com.miraria.globalmessenger.client.groupware.board.model;

public class ResultResponse {
    private String boardKey;
    private String regTime;
    private String result;

    public String getBoardKey() {
        return boardKey;
    }

    public String getRegTime() {
        return regTime;
    }

    /**
     * Only the exact string "1" counts as success; null or any other value gives false.
     */
    public boolean isSuccess() {
        return "1".equals(result);
    }

    public void setBoardKey(String boardKey) {
        this.boardKey = boardKey;
    }

    public void setRegTime(String regTime) {
        this.regTime = regTime;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
