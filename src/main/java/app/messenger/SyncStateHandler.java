/*
 * Reacts to sync timestamps from the server. A positive timestamp sends a NewDataPacket2. A zero
 * timestamp while the service is busy clears the busy flag and requests the user list, completing
 * the request that ContactSyncHandler3 deferred.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.NewDataPacket2;
import com.miraria.globalmessenger.client.packetver2.TimestampHolder;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class SyncStateHandler extends MessengerServiceRef<TimestampHolder> {

	public SyncStateHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(TimestampHolder t) {
		if (t == null) {
			return;
		}

		// Negative timestamps, and zero while not busy, do nothing.
		if (t.getTimestamp() > 0) {
			NewDataPacket2 packet2 = new NewDataPacket2();
			sendPacket(packet2);
		} else if (getService().busy && t.getTimestamp() == 0) {
			getService().busy = false;
			requestUserList();
		}
	}
}
