/*
 * Requests new messages for a room whenever an incoming record reports a positive unread count for
 * it. Null records and zero counts are ignored.
 */
package app.messenger;

import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class UnreadCountHandler extends MessengerServiceRef<ExtendedRecord> {
    public UnreadCountHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ExtendedRecord packet) {
        if (packet != null && packet.getUnreadCount() > 0L)
            sendPacket(new ChatRoomNewMessageRequest(packet.getRoomKey()));
    }
}
