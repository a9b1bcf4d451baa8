/*
 * Passes the whole item vector of an item-list packet to
 * ContactProviderHelper.updateContactStatusBatch in one call, using the service's context. A null
 * packet is ignored.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.ItemListPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.Vector;

public class ListResultHandler2 extends MessengerServiceRef<ItemListPacket> {
    public ListResultHandler2(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ItemListPacket pkt) {
        if (pkt != null) {
            Vector<ContactList.Item> items = pkt.getItems();
            ContactProviderHelper helper = ContactProviderHelper.getInstance();
            helper.updateContactStatusBatch(getContext(), items);
        }
    }
}
