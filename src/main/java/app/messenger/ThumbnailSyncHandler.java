package app.messenger;

import com.miraria.globalmessenger.client.packetver2.GetTalkRequest;
import com.miraria.globalmessenger.client.packetver2.SessionInfo;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

/**
 * Handles the ROOMNAME reply (ChatRoomNamePacket's parser: ROOMKEY set as the name, which getKey
 * reads, the shown name in the display name, PRIVATE in the count). Updates the room's name label and, when the room
 * is now open (PRIVATE 0), asks the server for its most recent talks.
 */
public class ThumbnailSyncHandler extends MessengerServiceRef<SessionInfo> {

    public ThumbnailSyncHandler(MessengerCenterService conn) {
        super(conn);
    }

    @Override
    public void handle(SessionInfo responsePacket) {
        // A null packet or a non-positive status ends handling with no update and no request.
        if (responsePacket == null || responsePacket.getStatusCode() <= 0) {
            return;
        }

        boolean needSyncFile = false;
        // PRIVATE 0 marks an open room, whose talks are synced from the server.
        if (responsePacket.getCount() <= 0) {
            needSyncFile = true;
        }

        ChatDataAccess.getInstance().updateRoomNameLabel(getService(), responsePacket.getKey(), needSyncFile, responsePacket.getDisplayName());
        if (needSyncFile) {
            boolean widyColor = SessionUtil.hasSupportApi(getService(), "GETTHUMBNAIL");
            // Requests up to 20 talks from position 0; the fifth argument is true only when the
            // server lacks the "GETTHUMBNAIL" API.
            GetTalkRequest get = new GetTalkRequest(responsePacket.getKey(), 0L, "", 20, !widyColor, "TRUE");
            sendPacket(get);
        }
    }

}
