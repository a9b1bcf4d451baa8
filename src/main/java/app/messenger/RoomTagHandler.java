package app.messenger;

import com.miraria.globalmessenger.client.packetver2.NamedListPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * USER/ROOMTAG reply: RoomTagPacket's parser puts TAG in the name and the tagged room keys in the
 * list. On success the rooms take the tag and the room list reloads.
 */
public class RoomTagHandler extends MessengerServiceRef<NamedListPacket> {

    public RoomTagHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(NamedListPacket packet) {
        if (packet == null || packet.getStatusCode() <= 0 || packet.getList() == null || getContext() == null) {
            return;
        }
        ChatDataAccess.getInstance().updateRoomTag(getContext(), packet.getList(), packet.getName() == null ? "" : packet.getName());
        MessengerCenterService.sendRoomList(getContext());
    }
}
