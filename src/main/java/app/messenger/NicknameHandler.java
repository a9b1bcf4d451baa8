/*
 * Applies an old-protocol nickname push to the local roster through ContactProviderHelper.
 */
package app.messenger;

import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * Old-protocol NICKNAME push: the parser puts USERKEY in the title and NAME in the subtitle; the
 * roster row of that user takes the new nickname.
 */
public class NicknameHandler extends MessengerServiceRef<TitledItem> {

    public NicknameHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(TitledItem item) {
        // A missing user key or context drops the push. A missing name is stored as "" instead of
        // being skipped.
        if (item != null && item.getTitle() != null && getContext() != null) {
            ContactProviderHelper.getInstance().updateContactNickName(getContext(),
                    item.getSubtitle() == null ? "" : item.getSubtitle(), item.getTitle());
        }
    }
}
