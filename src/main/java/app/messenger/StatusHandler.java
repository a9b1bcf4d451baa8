/*
 * Passes a presence change to ContactProviderHelper, which updates the stored contact for that
 * user key.
 */
package app.messenger;

import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * Old-protocol STATUS push: a contact changed its presence state; the roster row of that user
 * takes the new state (the newer protocol does the same in SettingUpdateHandler).
 */
public class StatusHandler extends MessengerServiceRef<UserStatus> {

    public StatusHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(UserStatus status) {
        // A status without a user key, or one that arrives with no context, is ignored; nothing is
        // updated.
        if (status != null && status.getUserKey() != null && getContext() != null) {
            ContactProviderHelper.getInstance().updateContactStatus(getContext(), status.getState(), status.getUserKey());
        }
    }
}
