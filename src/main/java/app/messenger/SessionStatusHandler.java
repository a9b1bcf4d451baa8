/*
 * Stops the messenger service when the server reports a session state change, then tells the app
 * why through a broadcast. Status 1 is announced as a duplicate session, and every other status,
 * including 0, as a restart.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.EmptyPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class SessionStatusHandler extends MessengerServiceRef<EmptyPacket> {
    public SessionStatusHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(EmptyPacket first) {
        if (first != null) {
            if (first.getStatusCode() == 0x1) {
                // In both branches the service is stopped before the broadcast is sent.
                MessengerCenterService.stopService(getContext());
                broadcastIntent(new Intent("com.miraria.globalmessenger.action.SESSION_DUPLICATE"));
            } else {
                MessengerCenterService.stopService(getContext());
                broadcastIntent(new Intent("com.miraria.globalmessenger.action.SESSION_RESTART"));
            }
        }
    }
}
