/*
 * Handles an empty session-expired packet by stopping the messenger service and then broadcasting
 * the SESSION_EXPIRED action, in that order.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.EmptyPacket2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class SessionExpiredHandler2 extends MessengerServiceRef<EmptyPacket2> {
    public SessionExpiredHandler2(MessengerCenterService ref) {
        super(ref);
    }

    @Override
    public void handle(EmptyPacket2 data) {
        MessengerCenterService.stopService(getService());
        broadcastIntent(new Intent("com.miraria.globalmessenger.action.SESSION_EXPIRED"));
    }
}
