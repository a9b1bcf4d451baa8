package app.messenger;

import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.Vector;

public class ListResultHandler2 extends MessengerServiceRef<ResultPacket> {
    public ListResultHandler2(MessengerCenterService service) {
        super(service);
    }

    /**
     * Passes the item list from a result packet to the contact provider; a null packet is ignored.
     */
    @Override
    public void handle(ResultPacket pkt) {
        if (pkt != null) {
            Vector<ContactList.Item> items = pkt.getItems();
            ContactProviderHelper helper = ContactProviderHelper.getInstance();
            helper.updateContacts(getContext(), items);
        }
    }
}
