/*
 * Two callbacks implemented by the screen's host; the boolean passed with a preview item is chosen
 * by the caller.
 */
package app.messenger;

import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.provider.RosterUser;

/** What the whisper screen's host does when a message's media is opened or a sender is tapped. */
public interface WhisperItemListener {
    void onItemPreview(WhisperDetailItem item, boolean show);

    void onUserClick(RosterUser user);
}
