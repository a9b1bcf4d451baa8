/*
 * Receives IntValuePacket messages for the messenger service and stores each packet's value as the
 * whisper count in PreferenceStore, using the service as context.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.IntValuePacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.PreferenceStore;

public class PacketHandler extends MessengerServiceRef<IntValuePacket> {

    public PacketHandler(MessengerCenterService messengerCenterService) {
        super(messengerCenterService);
    }

    @Override
    public void handle(IntValuePacket packet) {
        // Null packets are ignored.
        if (packet != null) PreferenceStore.setWhisperCount(getService(), packet.getValue());
    }

}
