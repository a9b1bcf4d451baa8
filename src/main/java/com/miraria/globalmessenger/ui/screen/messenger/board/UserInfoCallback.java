/*
 * Callback that a host implements to show a popup for a given roster user.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.miraria.globalmessenger.provider.RosterUser;

public interface UserInfoCallback {

	void showUserPopup(RosterUser user);

}
