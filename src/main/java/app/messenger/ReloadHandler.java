/*
 * Handles a timestamp packet. A positive timestamp asks for the changed data with a NewDataPacket.
 * A zero timestamp while the service is busy clears the busy flag and asks for the user list.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.NewDataPacket;
import com.miraria.globalmessenger.client.packetver2.TimestampPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class ReloadHandler extends MessengerServiceRef<TimestampPacket> {
	
	public ReloadHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(TimestampPacket result) {
		if (result == null) return;
		
		if (result.getTimestamp() > 0) {
			// Data modified, ask for them
			NewDataPacket req = new NewDataPacket();
			sendPacket(req);
		}
		else if (getService().busy && result.getTimestamp() == 0) {
			// Busy and no job available
			getService().busy = false;
			// Reached only for a zero timestamp while busy; zero while not busy, and any negative
			// value, is ignored.
			requestUserList();
		}
	}



}
