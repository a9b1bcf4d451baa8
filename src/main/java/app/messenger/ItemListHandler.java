/*
 * Applies an item list packet to the contacts. The packet's total count is saved as the last
 * update info, and any items are then passed to the contact provider helper.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.ItemListResponse;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

public class ItemListHandler extends MessengerServiceRef<ItemListResponse> {
	public ItemListHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(ItemListResponse packet) {
		if (packet == null) {
			return;
		}

		// This is saved before the empty check, so an empty packet still records its total count.
		SessionUtil.setLastUpdateModInfo(getContext(), packet.getTotalCount());

		if (packet.getItems().size() <= 0) {
			return;
		}

		ContactProviderHelper provider = ContactProviderHelper.getInstance();
		provider.updateContactsFromPackets(getContext(), packet.getItems());
	}
}
