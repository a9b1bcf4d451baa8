/*
 * Forwards the item list of a received packet to the shared ContactProviderHelper, which updates
 * contact status in one batch call; null packets are ignored.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.ItemListPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.Vector;

public class PacketListHandler extends MessengerServiceRef<ItemListPacket> {

    public PacketListHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ItemListPacket packet) {
        if (packet != null) {
            Vector<ContactList.Item> items = packet.getItems();
            ContactProviderHelper helper = ContactProviderHelper.getInstance();
            helper.updateContactStatusBatch(this.getContext(), items);
        }

    }
}
