package app.messenger;

import com.miraria.globalmessenger.client.packetver2.GetTalkRequest;
import com.miraria.globalmessenger.client.packetver2.SessionInfo;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

/**
 * Updates the room's name label from a talk info reply and, when the room reports no talks, asks
 * the server for the most recent ones.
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
        // A count of zero or less means nothing is held for this room yet, so a sync is needed.
        if (responsePacket.getCount() <= 0) {
            needSyncFile = true;
        }

        ChatDataAccess.getInstance().updateRoomNameLabel(getService(), responsePacket.getName(), needSyncFile, responsePacket.getDisplayName());
        if (needSyncFile) {
            boolean widyColor = SessionUtil.hasSupportApi(getService(), "GETTHUMBNAIL");
            // Requests up to 20 talks from position 0; the fifth argument is true only when the
            // server lacks the "GETTHUMBNAIL" API.
            GetTalkRequest get = new GetTalkRequest(responsePacket.getName(), 0L, "", 20, !widyColor, "TRUE");
            sendPacket(get);
        }
    }

}
