/*
 * Callback contract through which a board view reports a board being selected or unselected, a
 * refresh request, or a chosen user.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.provider.RosterUser;

public interface BoardInfoCallback {
    void onBoardInfoSelected(BoardInfo boardInfo, boolean isSelected);
    void onRefresh();
    void onUserSelected(RosterUser user);
}
