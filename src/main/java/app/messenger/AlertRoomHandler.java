/*
 * Handles the server's answer to a room alert change. A missing packet, a status code of zero or
 * below, a missing room key or a missing context ends handling with nothing changed. Otherwise the
 * stored flag is written before the room list is reloaded.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.FileEntry;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * USER/ALERTROOM reply: AlertRoomPacket's parser puts ROOMKEY in the file name and ENABLE in the
 * size. On success the room's push alert flag takes the new value and the room list reloads.
 */
public class AlertRoomHandler extends MessengerServiceRef<FileEntry> {

    public AlertRoomHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(FileEntry packet) {
        if (packet == null || packet.getStatusCode() <= 0 || packet.getFileName() == null || getContext() == null) {
            return;
        }
        ChatDataAccess.getInstance().updateRoomPushAlert(getContext(), packet.getFileName(), packet.getSize());
        MessengerCenterService.sendRoomList(getContext());
    }
}
