/*
 * Extends a Vector of BoardInfo with two scans over its entries.
 */
package com.miraria.globalmessenger.client.groupware.board.model;

import android.text.TextUtils;

import java.util.Vector;

public class BoardNewListResponse extends Vector<BoardInfo> {
    /**
     * With an empty argument, any entry counts. Otherwise the method returns true only if some
     * entry's user key differs from the argument.
     */
    public boolean hasBoardUnread(String lastLogin) {
        if (TextUtils.isEmpty(lastLogin)) {
            return this.size() > 0;
        }

        for (BoardInfo boardInfo : this) {
            if (!lastLogin.equals(boardInfo.getUserKey())) return true;
        }
        return false;
    }

    /**
     * Returns the first entry whose kind is exactly "1", or null if none matches.
     */
    public BoardInfo getNotificationBoardInfo() {
        for (BoardInfo boardInfo : this) {
            if ("1".equals(boardInfo.getKind())) {
                return boardInfo;
            }
        }

        return null;

    }
}
