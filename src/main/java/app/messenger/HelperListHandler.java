/*
 * Replaces the shared GroupChecker helper list with the items of a received contact list packet
 * and broadcasts a helper-list action so listeners can reload it.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.ContactListPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class HelperListHandler extends MessengerServiceRef<ContactListPacket> {
	public HelperListHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(ContactListPacket packet) {
		if (packet == null) {
			return;
		}
		// Clearing comes first, so a packet without items empties the list and sends no broadcast.
		GroupChecker.helperList.clear();
		if (packet.getItems() != null) {
			GroupChecker.helperList.addAll(packet.getItems());
			broadcastIntent(new Intent("com.miraria.globalmessenger.action.broadcast.cj.helper.list"));
		}
	}
}
