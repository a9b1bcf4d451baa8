/*
 * Handles the server's reply to a push on/off request by copying the setting it reports into the
 * local preference.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.PushEnableResult;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.PreferenceStore;

/**
 * ENABLEPUSH reply: on success the push setting the server now holds (ENABLE 1 or 0) is stored
 * as the local push notification preference.
 */
public class PushEnableHandler extends MessengerServiceRef<PushEnableResult> {

    public PushEnableHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(PushEnableResult result) {
        if (result == null || getContext() == null) {
            return;
        }
        // A status above 0 is success: ENABLE 1 stores true and any other value stores false. A
        // failed reply leaves the preference unchanged.
        if (result.getStatusCode() > 0) {
            PreferenceStore.setPushNotificationEnabled(getContext(), result.getEnabled() == 1);
        }
    }
}
