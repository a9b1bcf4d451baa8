/*
 * Receives a text packet from the messenger service and, when the packet is present and its text
 * is non-empty, passes that text with the service to ContactTimeCardCache.saveToFile.
 */
package app.messenger;

import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.SimpleStringPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class NoticeHandler extends MessengerServiceRef<SimpleStringPacket> {

    public NoticeHandler(MessengerCenterService ref) {
        super(ref);
    }

    @Override
    public void handle(SimpleStringPacket packet) {
        if (packet != null && !TextUtils.isEmpty(packet.getText())) {
            ContactTimeCardCache.saveToFile(getService(), packet.getText());
        }
    }
}
