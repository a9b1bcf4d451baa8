/*
 * Receives a packet carrying a count and text and passes both to the contact helper to update
 * contact status. A null packet is ignored.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.CountedTextPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class SettingUpdateHandler extends MessengerServiceRef<CountedTextPacket> {
    public SettingUpdateHandler(MessengerCenterService context) {
        super(context);
    }

    @Override
    public void handle(CountedTextPacket packet) {
        if (packet != null) {
            ContactProviderHelper.getInstance().updateContactStatus(getContext(), packet.getCount(), packet.getText());
        }
    }
}
