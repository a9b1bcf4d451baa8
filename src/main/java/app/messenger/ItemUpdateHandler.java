/*
 * Applies one contact item from a payload packet by wrapping it in a single-element vector and
 * passing it to the batch contact status update.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.PayloadPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.Vector;

public class ItemUpdateHandler extends MessengerServiceRef<PayloadPacket> {
	public ItemUpdateHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(PayloadPacket packet) {
		Vector<ContactList.Item> items = new Vector<>();
		items.add(packet.getPayload());
		ContactProviderHelper.getInstance().updateContactStatusBatch(getContext(), items);
	}
}
