/*
 * Contract for a component whose content can be reloaded on demand through refresh.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

public interface Refreshable {

	void refresh();

	
}
