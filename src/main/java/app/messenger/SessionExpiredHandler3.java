/*
 * Reacts to a session-expiry packet by stopping the messenger service and broadcasting the
 * SESSION_EXPIRED action; the packet's contents are never read, so it acts even on null.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.EmptyPacket3;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class SessionExpiredHandler3 extends MessengerServiceRef<EmptyPacket3> {
    public SessionExpiredHandler3(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(EmptyPacket3 receivePacket) {
        MessengerCenterService.stopService(getApp());
        Intent intent = new Intent("com.miraria.globalmessenger.action.SESSION_EXPIRED");
        broadcastIntent(intent);
    }
}
